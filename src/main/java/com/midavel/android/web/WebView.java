/*
 * Extends the Cordova system web view so that page loads fall back to a bundled offline page when
 * the network check fails, and so vertical touch gestures also move the parent fragment's sliding
 * panel and pull-to-refresh view. Touch handling beyond the default needs the parent fragment set
 * through setParentFragment. onTouchEvent records the down position, shifts the panel and pull
 * view by each move step, and on release decides whether the panel slides on or off screen.
 * reload(false) only sets a flag that onActive later acts on. A scrollEnabled flag gates each
 * scroll path, and destroy detaches clients and drops the context and fragment references.
 */
package com.midavel.android.web;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.midavel.android.Utils;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.net.NetUtils;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.tools.MathUtils;

import org.apache.cordova.engine.SystemWebView;

public class WebView extends org.apache.cordova.engine.SystemWebView {

	/**
	 * If network is not available this page would be loaded
	 */
	public static final String PAGE_OFFLINE = "file:///android_asset/www/offline.html";

	/**
	 * It might happen that HTTP server is not available (it is not direct network problem with internet connection,
	 * it is just HTTP server is not available), so this page would be loaded in such case
	 */
	public static final String PAGE_UNREACHABLE = "file:///android_asset/www/unreach.html";


	/**
	 * Read inverted by canScrollHorizontally: while this is true the view reports that it cannot
	 * scroll horizontally.
	 */
	private boolean enableSwiping = true;
	/**
	 * Set true on ACTION_DOWN and cleared on release only when the panel is shown and not sticky;
	 * MOVE events are ignored until it is true.
	 */
	private boolean isDragging = false;
	/**
	 * Raw screen coordinates of the ACTION_DOWN point, compared with the release point to pick the
	 * panel's slide direction.
	 */
	private float touchX = 0, touchY = 0;
	private WebViewFragment mParent;
	/**
	 * lastMovingY is the raw Y of the previous event and neighboringDeltaY the step since then,
	 * negative when the finger moves up; a move from 400 to 390 gives -10.
	 */
	private float lastMovingY = 0, neighboringDeltaY = 0;
	/**
	 * Set by reload(false) and consumed by onActive; the posted reload task clears it.
	 */
	private boolean needReload;

	private Context context;

	public WebView(Context context) {
		this(context, null);
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		this.setOnTouchListener(new OnWebViewGestureListener(context, this) {

			@Override
			public void onVerticalFling(float velocityY) {
				SlidingPanel panel = mParent.getSlidingPanel();
				// The finger velocity is negated because flingScroll takes a scroll velocity: a
				// finger moving up (negative velocity) must increase the scroll position.
				WebView.this.flingScroll(0, (int) -velocityY);
				panel.slideOffScreen();
				panel.setDraggablePanelVisibleOnScreen(false);
				// Reset so the release that follows the fling is not treated as an upward panel
				// drag.
				neighboringDeltaY = 0;
			}
		});
	}

	@Override
	public void destroy() {
		// Clients and the touch listener are detached before the engine teardown; with mParent
		// cleared afterwards, onTouchEvent falls back to default handling.
		setWebViewClient(null);
		setWebChromeClient(null);
		setOnTouchListener(null);
		super.destroy();

		context = null;
		mParent = null;
	}

	public void setParentFragment(WebViewFragment viewFragment) {
		mParent = viewFragment;
	}

	public WebViewFragment getParentFragment() {
		return mParent;
	}

	public float getNeighboringDeltaY() {
		return neighboringDeltaY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a parent fragment there is no panel or pull view to coordinate.
		if (mParent == null)
			return super.onTouchEvent(event);

		SlidingPanel panel = mParent.getSlidingPanel();
		boolean isSticky = panel.isSticky(), isPanelShown = panel.isPanelShown();
		ViewGroup panelView = panel.getSlidingPanelView();
		SwipeRefreshWebView pull = mParent.getPull();
		final float axis_x = event.getRawX();
		final float axis_y = event.getRawY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				final boolean isPanelDraggedUp = panel.isDraggablePanelVisibleOnScreen();
				// True when a non-sticky panel is up on screen and the last step moved upward.
				final boolean isPanelDragging = !isSticky && isPanelDraggedUp && neighboringDeltaY < 0;
				if (isPanelShown && !isSticky) {
					// Only a mostly vertical gesture moves the panel: from (100,500) to (120,300)
					// gives |dy| 200 > |dx| 20, and since the release is above the start, the
					// panel slides off screen.
					if (Math.abs(touchY - axis_y) > Math.abs(touchX - axis_x)) {
						final boolean panelDownwards = touchY < axis_y;
						if (panelDownwards)
							panel.slideOnScreen();
						else
							panel.slideOffScreen();
						panel.setDraggablePanelVisibleOnScreen(panelDownwards);
					}
					touchX = touchY = 0.0f;
					isDragging = false;
				}
				// Consumes the release without passing it to the web content, and clears the step
				// so the next gesture starts fresh.
				if (isPanelDragging || (!isSticky && isPanelDraggedUp && neighboringDeltaY < 0)) {
					neighboringDeltaY = 0;
					return true;
				}
				break;

			case MotionEvent.ACTION_DOWN:
				isDragging = true;
				lastMovingY = touchY = axis_y;
				touchX = axis_x;
				// Running animations are cancelled so the drag continues from the views' current
				// translations instead of fighting an animation.
				if (isPanelShown && !isSticky && pull != null) {
					panelView.animate().cancel();
					pull.animate().cancel();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (isDragging) {
					final int panelHeight = panel.getHeight();
					if (isPanelShown && !isSticky) {
						// neighboringDeltaY is the step since the last event, deltaY the total
						// since ACTION_DOWN.
						neighboringDeltaY = axis_y - lastMovingY;
						final float deltaY = axis_y - touchY;
						// The views follow the finger only when the total drag is upward or
						// exceeds the panel height; both move by the same step, the panel clamped
						// to [-panelHeight, 0] and the pull view to [0, panelHeight]. With height
						// 100, panel at -30 and step -90, the panel clamps to -100 and a pull view
						// at 70 clamps to 0.
						if ((deltaY < 0 || deltaY > panelHeight) && pull != null) {
							panelView.setTranslationY(MathUtils.constrain(panelView.getTranslationY() + neighboringDeltaY, -panelHeight, 0));
							pull.setTranslationY(MathUtils.constrain(pull.getTranslationY() + neighboringDeltaY, 0, panelHeight));
						}
					}
					lastMovingY = axis_y;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Either reloads now or defers until the next onActive call.
	 */
	public void reload(boolean immediately) {
		if (immediately)
			reload();
		else
			needReload = true;
	}

	public void onActive() {
		if (needReload)
			reload();
	}

	@Override
	public void reload() {
		// Does nothing when no URL has been loaded yet. Connectivity is checked inside the posted
		// task, so it reflects the state when the task runs, and superClassLoadUrl skips the
		// offline filter in loadUrl.
		final String originalUrl = getUrl();
		if (originalUrl != null) {
			Utils.UI_HANDLER.post(new Runnable() {
				@Override
				public void run() {
					if (!NetUtils.isNetworkAvailable(context))
						superClassLoadUrl(WebView.PAGE_OFFLINE);
					else
						superClassLoadUrl(originalUrl);

					needReload = false;
				}
			});
		}
	}


	/**
	 * Local, script and app-internal schemes load regardless of connectivity; any other URL loads
	 * only when the network check passes, otherwise the offline asset page replaces it.
	 */
	@Override
	public void loadUrl(String url) {
		// проверка на оффлайн режим
		if ((url.equalsIgnoreCase("about:blank") ||
				  (url.startsWith("file:")) ||
				  (url.startsWith("javascript:")) ||
				  (url.startsWith("bxlocal://")) ||
				  (url.contains("__bxoffline__")) ||
				  (url.startsWith("bundle://")) ||
				  (url.contains("__bundle__")) ||
				  (url.startsWith("bxfile://")) ||
				  NetUtils.isNetworkAvailable(context)))
		{
			superClassLoadUrl(url);
		}
		else {
			super.loadUrl(PAGE_OFFLINE);
			return;
		}
	}

	/**
	 * Calls the parent loadUrl directly, bypassing the offline filter in this class's loadUrl.
	 */
	private void superClassLoadUrl(String url){
		super.loadUrl(url);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is reported as unhandled and never reaches the web content, leaving back
		// handling to the enclosing window.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			return false;
		}

		return super.dispatchKeyEvent(event);
	}

	private Boolean mIsLoadError = false;

	public Boolean isLoadError() {
		return mIsLoadError;
	}

	public void setIsLoadError(Boolean isLoadError) {
		this.mIsLoadError = isLoadError;
	}

	private boolean scrollEnabled = true;

	/**
	 * Scrolls to the top before changing the flag, because once scrollEnabled is false scrollTo
	 * does nothing.
	 */
	public void setScrollEnabled(boolean isEnabled) {
		if (!isEnabled)
			scrollTo(0, 0);
		scrollEnabled = isEnabled;
	}

	/**
	 * Whenever the content is at or above the top (scrollY <= 0), a non-sticky panel is brought
	 * back on screen and marked visible.
	 */
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (mParent != null) {
			SlidingPanel panel = mParent.getSlidingPanel();
			if (panel != null && !panel.isSticky()) {
				if (getScrollY() <= 0) {
					panel.slideOnScreen();
					panel.setDraggablePanelVisibleOnScreen(true);
				}
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY,
								   int scrollX, int scrollY,
								   int scrollRangeX, int scrollRangeY,
								   int maxOverScrollX, int maxOverScrollY,
								   boolean isTouchEvent) {
		// Over-scroll is refused outright while scrolling is disabled.
		return scrollEnabled &&
				  super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
											maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (scrollEnabled)
			super.scrollTo(x, y);
	}

	@Override
	public void computeScroll() {
		if (scrollEnabled)
			super.computeScroll();
	}

	/**
	 * Returns true only when swiping is disabled, for any direction value.
	 */
	public boolean canScrollHorizontally(int direction) {
		return !enableSwiping;
	}

	public void setEnableSwiping(boolean enableSwiping) {
		this.enableSwiping = enableSwiping;
	}
}
