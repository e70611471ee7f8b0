/*
 * Builds a fixed-height panel of buttons that slides down over its owner fragment's web content,
 * with the fragment's pull view moving alongside. The constructor inflates the layout, applies the
 * configured background and parks the panel above the screen. show and hide run slide animations
 * and record the shown state. In sticky mode, which is the default, the pull view slides the
 * content separately; otherwise the content animation is merged into the panel's animator set.
 * Buttons and separators come from JSON settings and are added on the UI thread. destroy drops the
 * references, and queued runnables check for null before using them.
 */
package com.midavel.android.sliding_panel;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebViewFragment;
import com.midavel.tools.MathUtils;
import com.midavel.tools.buttons.ButtonUtils;
import com.midavel.tools.view.ViewUtils;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import org.json.JSONObject;

public class SlidingPanel implements AppConfig.ConfigurationObserver {

	public SlidingPanel(AppActivity activity, WebViewFragment owner) {
		this.activity = activity;
		this.owner = owner;
		this.buttonFactory = new CustomButtonFactory(activity);

		// Slide duration in milliseconds, read from an integer resource.
		this.animationDuration = this.activity.getResources().getInteger(R.integer.slidingPanelAnimationDurationMilliseconds);
		this.panel = (ViewGroup) (activity.getLayoutInflater().inflate(R.layout.sliding_panel, null));
		this.panel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getHeight()));
		this.panelButtonArea = panel.findViewById(R.id.buttonArea);
		// Needs panel and panelButtonArea already set; the background is applied later on the UI
		// thread.
		onAppConfigChanged();
		// Nothing moves when the owner has no pull view yet.
		putOffScreen();
	}

	public void destroy() {
		this.activity = null;
		this.owner = null;
		this.buttonFactory = null;
		this.panel = null;
		this.panelButtonArea = null;
	}

	private AppActivity activity;
	private WebViewFragment owner;

	private ViewGroup panel;
	private ViewGroup panelButtonArea;

	private CustomButtonFactory buttonFactory;

	private boolean isSticky = true;
	private boolean panelShown = false;
	private int animationDuration;

	public ViewGroup getSlidingPanelView() {
		return panel;
	}

	public boolean isPanelShown() {
		return panelShown;
	}

	/**
	 * Only stored and returned here; no method in this class reads it.
	 */
	private boolean draggablePanelVisibleOnScreen;

	public boolean isDraggablePanelVisibleOnScreen() {
		return draggablePanelVisibleOnScreen;
	}

	public void setDraggablePanelVisibleOnScreen(boolean value) {
		draggablePanelVisibleOnScreen = value;
	}

	public void attachTo(ViewGroup root) {
		ViewUtils.show(panel, root);
	}

	public void show() {
		// Layout params are reapplied so the panel uses the current height resource before
		// sliding.
		panel.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getHeight()));
		panel.requestLayout();
		// Runs before panelShown is set, so the content slides only when the panel was hidden.
		slideOnScreen();
		panelShown = true;
	}

	public void hide() {
		// Runs while panelShown is still true, so sticky content slides back.
		slideOffScreen();
		panelShown = false;
	}

	/**
	 * Animates panel from hidden to visible state
	 */
	public void slideOnScreen() {
		// The panel animates to translation 0 and the content target is the full height.
		getPanelAnimation(0f, getHeight()).start();
		if (isSticky && !panelShown && owner.getPull() != null) {
			owner.getPull().slideContentView(getHeight());
		}
	}

	/**
	 * Animates panel from visible to hiding state
	 */
	public void slideOffScreen() {
		if (owner.getPull() != null) {
			// Content stops at scrollY minus translationY, clamped to 0..height. For example, with
			// height 120, scroll 50 gives 50 and scroll 200 gives 120.
			int y = MathUtils.constrain(owner.getPull().getScrollY() - (int) owner.getPull().getTranslationY(), 0, getHeight());
			getPanelAnimation(-getHeight(), y).start();
			if (isSticky && panelShown) {
				owner.getPull().slideContentView(y);
			}
		}
	}

	/**
	 * Creates panel animation
	 *
	 * @param panelTargetY Target vertical translation of the panel
	 * @param contentTargetY Target offset of the attached content
	 * @return The panel animation, combined with the content animation when the panel is not sticky
	 */
	private AnimatorSet getPanelAnimation(final float panelTargetY, final float contentTargetY) {

		final AnimatorSet panelAnimatorSet = new AnimatorSet();
		panelAnimatorSet.playTogether(
			Glider.glide(Skill.ExpoEaseOut, animationDuration,
				ObjectAnimator.ofFloat(panel, "translationY", panelTargetY))
		);
		if (!isSticky && owner.getPull() != null) {
			// In non-sticky mode the pull view merges the content move into the returned set.
			return owner.getPull().addAnimatorToSlidingPanel(panelAnimatorSet, contentTargetY);
		} else return panelAnimatorSet;
	}

	private void putOffScreen() {
		if (owner.getPull() != null) {
			// The panel is hidden by translating it up by its own height, and the content is reset
			// to 0.
			panel.setTranslationY(-getHeight());
			owner.getPull().setTranslationY(0);
		}
	}

	public void clear() {
		activity.runOnUiThread(() -> {
			if (panelButtonArea != null) {
				panelButtonArea.removeAllViews();
			}
		});
	}

	public void addButton(final JSONObject buttonConfig, final boolean shouldInsertSeparator) {
		activity.runOnUiThread(() -> {
			// destroy may have run before this queued runnable.
			if (activity == null) return;

			if (shouldInsertSeparator) {
				// The scale is truncated to an int. A scale of 2 gives a 2 px divider with 4 px
				// side and 10 px vertical margins.
				int scale = (int) activity.displayInfo.getScaleFactor();
				View dividerView = new View(activity);
				dividerView.setLayoutParams(new LinearLayout.LayoutParams(scale, LinearLayout.LayoutParams.MATCH_PARENT));
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dividerView.getLayoutParams();
				lp.setMargins(2 * scale, 5 * scale, 2 * scale, 5 * scale);
				dividerView.setLayoutParams(lp);
				dividerView.setBackgroundColor(Color.parseColor("#28000000"));
				panelButtonArea.addView(dividerView);
			}
			final ButtonSetting buttonSetting = new ButtonSetting(buttonConfig);

			final LinearLayout buttonContainer = new LinearLayout(activity);
			// Zero width with weight 1 splits the row equally among the buttons.
			buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			buttonContainer.setGravity(Gravity.CENTER);

			Drawable foreground;

			int colorResId = R.color.slidingpanel_button_background_pressed;

			// Lollipop and later get a ripple; older versions get a pressed-state colour over a
			// transparent default.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				foreground = ButtonUtils.createRippleDrawable(activity.getResources().getColor(colorResId));
			} else {
				StateListDrawable sld = new StateListDrawable();
				sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(activity.getResources().getColor(colorResId)));
				sld.addState(new int[]{}, new ColorDrawable(0));
				foreground = sld;
			}

			buttonContainer.setBackground(foreground);

			View button = buttonFactory.getSlidingPanelButton(buttonSetting);
			//todo создать нулл драво темплейт, либо использовать маркер
			button.setBackground(null);

			buttonContainer.addView(button);
			// The click runs the handler built from the button settings for the owner fragment.
			buttonContainer.setOnClickListener(BitrixMobile.createJsButtonHandler(buttonSetting, owner));

			panelButtonArea.addView(buttonContainer);
		});
	}

	public void setSticky(boolean isSticky) {
		this.isSticky = isSticky;
	}

	public boolean isSticky() {
		return isSticky;
	}

	public int getHeight() {
		// The dimension resource in pixels, truncated and read again on each call.
		return (int) (activity.getResources().getDimension(R.dimen.slidingpanel_height));
	}

	@Override
	public void onAppConfigChanged() {
		// Skipped after destroy, when panel is null.
		if (panel != null) {
			activity.runOnUiThread(() -> {
				if (activity != null) {
					AppConfig.SlidingPanel.Background background = activity.getAppConfig().slidingPanel.background;
					// Without a configured background, the current one stays.
					if (background != null) {
						Drawable backgroundDrawable = AppConfig.createBackgroundConsideringLargeScreens(
								activity, background.color, background.image, background.imageLarge
						);
						panelButtonArea.setBackground(backgroundDrawable);
					}
				}
			});
		}
	}

}
