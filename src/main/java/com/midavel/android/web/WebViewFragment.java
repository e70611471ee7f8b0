/*
 * Hosts one web page inside a Cordova-driven web view, together with its loading overlays,
 * pull-to-refresh, sliding panel and native input bar. onCreateView builds the views and the
 * Cordova engine, creates the web and chrome clients, and subscribes the page to the shared
 * JavaScript event bus. onViewCreated then tunes the WebView settings, registers the JavaScript
 * bridge objects and loads the URL stored under "page" in the fragment arguments, unless loading
 * was postponed. The lifecycle callbacks forward start, stop, pause and resume to Cordova.
 * onDestroyView releases every subscription, client and view in a fixed order. The
 * subscribedJsEvents set decides which bus events reach the page script.
 */
package com.midavel.android.web;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.classes.JSInterface;
import com.midavel.android.classes.JSMobileNavigator;
import com.midavel.android.classes.JSPageContent;
import com.midavel.android.classes.JSPlatform;
import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.context.SliderContext;
import com.midavel.android.fragments.NativeInput;
import com.midavel.android.jscore.modules.AppModule;
import com.midavel.android.navigation.IRefreshable;
import com.midavel.android.navigation.IScrollable;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.plugin.JavascriptEventModule;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.widgets.DatePicker;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.graphics.BackgroundDrawable;
import com.midavel.tools.view.BitrixProgressBar;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.nfc.NfcPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Registered as a configuration observer only between onResume and onPause, so onAppConfigChanged
 * reaches this page only while it is resumed.
 */
public class WebViewFragment extends BaseWebViewFragment<WebView> implements AppConfig.ConfigurationObserver,
		IScrollable, IRefreshable
{
	/**
	 * clearWebViewContent loads this URL to blank the page on API 18 and later.
	 */
	public static final String BLANK_URL = "about:blank";

	/**
	 * A PublishSubject does not replay, so a listener must subscribe before onCreateView to
	 * receive the client that onCreateView emits.
	 */
	private PublishSubject<WebViewClient> webClientCreated = PublishSubject.create();

	public PublishSubject<WebViewClient> onWebClientCreated()
	{
		return webClientCreated;
	}

	public File getBundleDir()
	{
		return bundleDir;
	}

	public void setBundleDir(File bundleDir)
	{
		this.bundleDir = bundleDir;
	}

	/**
	 * Only stored and returned here; nothing else in this class reads it.
	 */
	private File bundleDir;

	/**
	 * Returns "" when the key is absent; the arguments bundle itself must already exist, or
	 * getArguments() yields null and the call fails.
	 */
	public String getInitialUrl()
	{
		return getArguments().getString(ARGUMENT_INITIAL_URL, "");
	}

	public void setInitialUrl(String url)
	{
		Bundle args = new Bundle();
		url = url.startsWith("bxlocal://") ? OfflineManager.getLocalFilePath(url.replace("bxlocal://", "")) : url;
		args.putString(ARGUMENT_INITIAL_URL, url);

		Bundle oldArgs = getArguments();
		if (oldArgs != null)
			getArguments().putAll(args);
		else
			setArguments(args);
	}

	/**
	 * The URL is read back through getInitialUrl, so the rewritten local path is what gets loaded.
	 * Without an activity the URL is only stored, and onViewCreated loads it later.
	 */
	public void updateUrl(String url)
	{
		setInitialUrl(url);
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(() -> {
				if(webView != null)
					webView.loadUrl(getInitialUrl());
			});
		}
	}

	/**
	 * When true, onViewCreated skips the first load, and loadInitialUrl must be called to start
	 * it.
	 */
	public void setPostponeLoad(boolean postponeLoad)
	{
		this.postponeLoad = postponeLoad;
	}

	/**
	 * The backgrounds are rebuilt because they are created with a separate landscape image, which
	 * must switch when the orientation changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateWebViewBackground();
	}

	/**
	 * Key for load and restore web page
	 */
	public static final String ARGUMENT_INITIAL_URL = "page";
	/**
	 * Created in onCreateView and set to null in onDestroyView; callers that run outside the
	 * view's lifetime must check for null.
	 */
	protected CordovaWebView cordovaWebView;
	protected SystemWebViewEngine webViewEngine;
	protected WebViewClient webViewClient;
	protected CordovaChromeClient cordovaChromeClient;

	protected ViewGroup mProgressContainer;
	private ViewGroup mPopupProgressShape, mPopupProgressBack, mPopupProgressContainer;
	private TextView mPopupProgressText;
	private ViewGroup notificationContainer;
	private NativeInput nativeInput;
	/**
	 * When non-empty, PullGetData calls this JavaScript callback instead of reloading the page.
	 */
	public String mJsCallBack;
	private String mData = "";
	/**
	 * Compared case-insensitively with the IDs from AppModule refresh notifications in
	 * onViewCreated.
	 */
	private String pageId = "";

	/**
	 * Event names the page script asked for. Each access locks the set explicitly, because
	 * building the JSONArray iterates it and a synchronized set does not guard iteration.
	 */
	private final Set<String> subscribedJsEvents = Collections.synchronizedSet(new HashSet<>());

	private boolean isSoftKeyboardVisible = false;
	private DatePicker mDatePicker;

	private SlidingPanel mSlidingPanel = null;
	private View lastCreatedView = null;
	/**
	 * Tracks whether the keyboard subscription is active, so setEnableCaptureKeyboard and
	 * onDestroyView subscribe and unsubscribe only once.
	 */
	private boolean isGlobalLayoutListenerAdded = false;
	private Subscription keyboardOpenSubscription = Subscriptions.empty();
	private Subscription nfcTagSubscription = Subscriptions.empty();
	private CompositeSubscription subscriptions = new CompositeSubscription();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The arguments carry the initial URL and the "isregister" flag, so the view cannot be
		// built without them.
		Bundle args = getArguments();
		if (args == null)
			throw new NullPointerException("getArguments()");

		final AppActivity ctx = (AppActivity)getContext();

		lastCreatedView = inflater.inflate(R.layout.webview_fragment, container, false);

		mProgressContainer = lastCreatedView.findViewById(R.id.progressContainer);
		mPopupProgressShape = lastCreatedView.findViewById(R.id.popupShape);
		mPopupProgressBack = lastCreatedView.findViewById(R.id.popupBack);
		mPopupProgressText = lastCreatedView.findViewById(R.id.loadingText);
		progressBar = lastCreatedView.findViewById(R.id.progress);
		mPopupProgressContainer = lastCreatedView.findViewById(R.id.popupProgressContainer);
		progressLoader = lastCreatedView.findViewById(R.id.progressLoader);
		refresherView = lastCreatedView.findViewById(R.id.refresh);
		refresherView.setEnabled(false);

		// The comma-separated list gives one color per entry for the refresh spinner.
		String arrowColor = ctx.getAppConfig().pullDown.arrowColor;
		if (arrowColor != null && !arrowColor.isEmpty())
		{
			String[] colorsArray = arrowColor.split(",");
			int[] colors = new int[colorsArray.length];
			Pattern pattern = Pattern.compile("^[0-9a-fA-F]{6,8}$");
			for (int i = 0; i < colorsArray.length; i++)
			{
				String color = colorsArray[i].trim();
				// A bare hex entry gets "#" prepended, so "ff0000" becomes "#ff0000". Any other
				// text, such as "#00ff00" or a color name, goes to parseColor unchanged, which
				// throws if it does not recognise the text.
				colors[i] = pattern.matcher(color).matches() ? Color.parseColor("#" + color) : Color.parseColor(color);
			}
			refresherView.setColorSchemeColors(colors);
		}

		webView = lastCreatedView.findViewById(R.id.webview);

		webViewEngine = new SystemWebViewEngine(webView);
		cordovaWebView = new CordovaWebViewImpl(webViewEngine);
		// init runs only for an engine that is not yet initialized, so plugins are not set up
		// twice.
		if (!cordovaWebView.isInitialized())
		{
			cordovaWebView.init(ctx.cordovaInterface(), Config.getPluginEntries(), Config.getPreferences());
		}

		// Forward NFC intents to the plugin once its JS listener is registered
		final CordovaPlugin nfcPlugin = cordovaWebView.getPluginManager().getPlugin("NfcPlugin");
		// take(1) means the activity's NFC intents are subscribed only once, after the first
		// JavaScript listener registers. The resulting subscription is kept so that onDestroyView
		// can release it.
		if (nfcPlugin != null)
		{
			((NfcPlugin)nfcPlugin).onRegisterJsListener.take(1).subscribe(v -> {
				nfcTagSubscription = ctx.onNfcIntent.subscribe(nfcPlugin::onNewIntent);
			});
		}

		// The "isregister" argument is passed through to the client, with false as the default.
		webViewClient = new WebViewClient(ctx, webViewEngine, this, args.getBoolean("isregister", false));
		// Emitted before the listeners are set and before the client is attached to the WebView.
		this.onWebClientCreated().onNext(webViewClient);

		// Every page start hides and empties the sliding panel. The panel is only assigned further
		// down, so this relies on no page load starting before onCreateView returns.
		webViewClient.setOnPageStartListener(url -> {
			mSlidingPanel.hide();
			mSlidingPanel.clear();
		});
		webView.setWebViewClient(this.webViewClient);
		cordovaChromeClient = new CordovaChromeClient(webViewEngine, this);
		webView.setWebChromeClient(cordovaChromeClient);
		// Applies the configured loading background now, because the configuration observer is
		// only registered later, in onResume.
		onAppConfigChanged();
		webView.setAlpha(1);
		webView.setAlwaysDrawnWithCacheEnabled(true);

		notificationContainer = lastCreatedView.findViewById(R.id.notificationsContainer);

		final FrameLayout slidingPanelContainer = lastCreatedView.findViewById(R.id.sliding_panel_container);
		mSlidingPanel = new SlidingPanel(ctx, this);
		mSlidingPanel.attachTo(slidingPanelContainer);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		final ViewGroup mainContentContainer = lastCreatedView.findViewById(R.id.mainContentContainer);
		final View fullScreenView = lastCreatedView.findViewById(R.id.nativeInput);
		final ListView mentionListView = lastCreatedView.findViewById(R.id.mentionListView);

		// If no Page owns this fragment, the native input gets empty parameters and the navigator
		// falls back to "LEVEL_ONE_DEFAULT".
		final NavigatorStack stack = ctx.getNavigatorStack();
		final Page thisWebPage = stack.findPage(Page.class, this).getOrNull();
		final JSONObject params = (thisWebPage != null) ? thisWebPage.getNativeInputParams() : new JSONObject();

		final Navigator currentNavigator = stack
				.findNavigator(thisWebPage)
				.getOrElse(ctx.getNavigator("LEVEL_ONE_DEFAULT"));

		nativeInput = new NativeInput(
				ctx,
				fullScreenView,
				this.cordovaWebView,
				mentionListView,
				mainContentContainer,
				currentNavigator.getLevel(),
				params
		);

		// The native input stays hidden unless the page supplies at least one parameter.
		if (params.length() > 0)
			nativeInput.show(thisWebPage); //we hide it by default

		// Pull-to-refresh wraps the Cordova view, so swipe gestures are measured against the web
		// content.
		refresherView.setView(cordovaWebView.getView());

		// Plain custom events reach this page's script unconditionally.
		JavascriptEventModule.events.subscribe(
				this,
				JavascriptEventModule.JsCustomEvent.class,
				event -> JavascriptEventModule.postJsCustomEvent(cordovaWebView, event)
		);

		// Subscribed events are forwarded only when the page registered the name. An event with a
		// sender is not echoed back to the fragment that sent it; an event with no sender goes to
		// every subscribed page.
		JavascriptEventModule.events.subscribe(
				this,
				JavascriptEventModule.JsCustomEventSubscribed.class,
				jsEvent -> {
					if (subscribedJsEvents.contains(jsEvent.name))
					{
						Fn.OptionMatcher.optionSwitch(jsEvent.getSender())
										.caseNone(() -> JavascriptEventModule.postJsCustomEvent(cordovaWebView, jsEvent))
										.caseSome(sender -> {
											if (!equals(sender))
											{
												JavascriptEventModule.postJsCustomEvent(cordovaWebView, jsEvent);
											}
										});
					}
				}
		);

		return lastCreatedView;
	}

	/**
	 * True while the fade-out runs, so repeated hideProgress calls do not restart the animation.
	 * It is volatile because it is read inside posted runnables.
	 */
	private volatile boolean hideProgressAnimationInActive;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Notification IDs are filtered on an IO thread: null, empty and non-matching IDs are
		// dropped. Each survivor maps to whether this page is the current page of the current
		// navigator, and that flag is passed to reload on the main thread, including when it is
		// false.
		subscriptions.add(AppModule
				.onRefreshNotifications()
				.observeOn(Schedulers.io())
				.filter(item -> item != null)
				.filter(item -> !item.isEmpty())
				.filter(item -> pageId.equalsIgnoreCase(item))
				.map(item -> {
					AppActivity appActivity = (AppActivity)getActivity();
					if (appActivity != null)
					{
						NavigatorStack stack = appActivity.getNavigatorStack();
						//there is current navigator
						Navigator current = stack.getCurrentNavigator();
						Page page = stack.findWebPage(cordovaWebView()).getOrNull();
						Navigator pageNavigator = stack.findNavigator(page).getOrNull();
						// Pages are compared by reference. A page with no navigator yields false.
						if (pageNavigator != null && pageNavigator.getCurrentPage() == current.getCurrentPage())
						{
							return true;
						}
					}
					return false;
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(FabricUtils.<Boolean>fabricSubscriber(shouldRefresh -> webView.reload(shouldRefresh)))
		);
		final Bundle args = getArguments();
		if (args == null)
			throw new NullPointerException("getArguments()");

		// The URL is required here, even when loading is postponed.
		String url = args.getString(ARGUMENT_INITIAL_URL, null);

		if (url == null)
			throw new NullPointerException("page.getUrl()");

		((Activity)getContext()).runOnUiThread(() -> {
			// The spinner colors are set again here through parseArrowColor, and the progress bar
			// takes the configured color. Both are posted to the UI thread.
			if (progressBar != null)
			{
				int progressColor = ((SliderContext)getContext()).getAppConfig().controllerSettings.progressBarColor;
				String arrowColor = (((SliderContext)getContext()).getAppConfig().pullDown.arrowColor);
				if (arrowColor != null)
				{
					String[] colorsArray = arrowColor.split(",");
					int[] colors = new int[colorsArray.length];
					for (int i = 0; i < colorsArray.length; i++)
					{
						colors[i] = parseArrowColor(colorsArray[i]);
					}
					refresherView.setColorSchemeColors(colors);
				}
				progressBar.setColor(progressColor);
			}
			if (progressLoader != null)
			{
				progressLoader.setColor(Color.WHITE);
			}
		});

		// The overlay stays visible until hideProgress is called.
		showProgress();

		webView.setParentFragment(this);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		// The app cache lives in the activity's cache directory, which is created if it is
		// missing.
		File cacheDir = getActivity().getCacheDir();
		cacheDir.mkdirs();
		webView.getSettings().setAppCachePath(cacheDir.getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			webView.getSettings().setOffscreenPreRaster(true);
		}
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setSupportZoom(false);
		webView.setVerticalScrollBarEnabled(false); // hide scrollBar
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// Each name becomes a global object in the page's JavaScript. One JSPlatform instance is
		// exposed under two names, so both names share its state.
		webView.addJavascriptInterface(new JSInterface(cordovaWebView), "Bitrix24Android");

		webView.addJavascriptInterface(new JSPageContent(this, (AppActivity)getContext()), "BitrixPageContent");
		final JSPlatform jsPlatform = new JSPlatform((AppActivity)getContext());
		webView.addJavascriptInterface(jsPlatform, "BXMobileAppContext");
		webView.addJavascriptInterface(jsPlatform, "Application");
		webView.addJavascriptInterface(new JSMobileNavigator((AppActivity)getContext(), this), "BXMobileNavigator");

		// When loading is postponed, wasLoad stays false, so loadInitialUrl can still perform the
		// single first load.
		if (!postponeLoad)
		{
			webView.loadUrl(url);
		}
	}

	public WebViewClient getWebViewClient()
	{
		return webViewClient;
	}

	private boolean postponeLoad;
	private boolean wasLoad;

	/**
	 * The wasLoad flag makes this fire at most once, and only when loading was postponed and a URL
	 * is stored.
	 */
	public void loadInitialUrl()
	{
		if (postponeLoad && !wasLoad && getArguments() != null && getArguments().getString(ARGUMENT_INITIAL_URL, null) != null)
		{
			wasLoad = true;
			webView.loadUrl(getArguments().getString(ARGUMENT_INITIAL_URL));
		}
	}

	/**
	 * Both targets are checked for null, so this is harmless after onDestroyView; resumeWeb has no
	 * such checks and needs a live view.
	 */
	public void pauseWeb()
	{
		if (webView != null)
		{
			webView.onPause();
		}
		if (cordovaWebView != null)
		{
			cordovaWebView.handlePause(true);

		}
	}

	public void resumeWeb()
	{
		webView.onResume();
		cordovaWebView.handleResume(true);
	}

	/**
	 * onStart and onStop forward to Cordova only while the Cordova view exists.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		if (cordovaWebView != null)
		{
			cordovaWebView.handleStart();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (cordovaWebView != null)
		{
			cordovaWebView.handleStop();
		}
	}

	@Override
	public void onResume()
	{
		// Both observers are registered here and removed in onPause, so configuration changes
		// arrive only while the page is resumed.
		super.onResume();

		((SliderContext)getContext()).getAppConfig().registerConfigurationObserver(this);
		((SliderContext)getContext()).getAppConfig().registerConfigurationObserver(mSlidingPanel);
		if (cordovaWebView != null)
			cordovaWebView.handleResume(true);

	}

	@Override
	public void onPause()
	{
		super.onPause();

		((SliderContext)getContext()).getAppConfig().unregisterConfigurationObserver(this);
		((SliderContext)getContext()).getAppConfig().unregisterConfigurationObserver(mSlidingPanel);
		if (cordovaWebView != null)
		{
			cordovaWebView.handlePause(true);
		}
	}

	/**
	 * Teardown order: UI listeners and the panel go first, then pending work and subscriptions,
	 * then the clients, and finally the Cordova view. The WebView is destroyed only inside the
	 * Cordova branch, so it survives if Cordova was never created.
	 */
	@Override
	public void onDestroyView()
	{
		if (refresherView != null)
		{
			refresherView.setOnRefreshListener(null);
			refresherView = null;
		}

		if (mSlidingPanel != null)
		{
			mSlidingPanel.destroy();
			mSlidingPanel = null;
		}
		// clear, not unsubscribe, keeps the composite usable. An unsubscribed composite would
		// immediately cancel anything the next onViewCreated adds.
		if (!subscriptions.isUnsubscribed())
		{
			subscriptions.clear();
		}
		// Removes the delayed pull-to-refresh reload so that it cannot touch views after they are
		// destroyed.
		refreshHandler.removeCallbacksAndMessages(null);

		if (!nfcTagSubscription.isUnsubscribed())
		{
			nfcTagSubscription.unsubscribe();
		}
		nfcTagSubscription = Subscriptions.empty();

		if (isGlobalLayoutListenerAdded)
		{
			// Reset to an empty subscription, so a later call to setEnableCaptureKeyboard(true)
			// starts from a known state.
			if (!keyboardOpenSubscription.isUnsubscribed())
				keyboardOpenSubscription.unsubscribe();
			keyboardOpenSubscription = Subscriptions.empty();
			isGlobalLayoutListenerAdded = false;
		}
		JavascriptEventModule.events.unsubscribe(this);
		if (webViewClient != null)
		{
			webViewClient.destroy();
			webViewClient = null;
		}
		if (cordovaChromeClient != null)
		{
			cordovaChromeClient.destroy();
			cordovaChromeClient = null;
		}
		if (cordovaWebView != null)
		{
			cordovaWebView.handleDestroy();
			cordovaWebView = null;

			if (webView != null)
			{
				webView.destroy();
				webView = null;
			}
		}

		super.onDestroyView();
		// Hands the fragment to the leak watcher once its view is gone.
		App.getRefWatcher(getActivity()).watch(this);
	}

	public ViewGroup getNotificationContainer()
	{
		return notificationContainer;
	}

	public CordovaWebView cordovaWebView()
	{
		return this.cordovaWebView;
	}

	@Override
	public WebView webView()
	{
		return webView;
	}

	public SwipeRefreshWebView getPull()
	{
		return refresherView;
	}

	public void setDatePicker(DatePicker datePicker)
	{
		this.mDatePicker = datePicker;
	}


	public DatePicker getDatePicker()
	{
		return mDatePicker;
	}

	public void setPullSettings(final boolean isPull, String iconPull, String scriptPull,
								String jsCallBack, String urlPull, String iconPullDown)
	{
		((Activity)getContext()).runOnUiThread(() -> {
			// Ignored when the view is gone. When isPull is false, only the gesture is turned off;
			// the stored callback is left as it was.
			if (refresherView != null)
			{
				if (isPull)
				{
					mJsCallBack = jsCallBack;
					refresherView.setEnabled(true);
					refresherView.setOnRefreshListener(() -> {
						// "RELOAD" is matched case-insensitively; any other value triggers the
						// PullGetData path.
						if (urlPull.equalsIgnoreCase("RELOAD"))
						{
							// The delay is 25 * 60 = 1500 ms. After it, an offline device shows a
							// toast and stops the spinner; otherwise the current URL is loaded
							// again.
							refreshHandler.postDelayed(() -> {
								if (!NetUtils.isNetworkAvailable(getContext()))
								{
									Toast.makeText(getContext(), getString(R.string.noInternetConnection),
											Toast.LENGTH_SHORT).show();
									refresherView.setRefreshing(false);
								}
								else
								{
									if (webView != null)
									{
										webView.loadUrl(webView.getUrl());
									}
									if (refresherView != null)
									{
										refresherView.setRefreshing(false);
									}
								}
							}, 25 * 60);


						}
						else
						{
							refresherView.setRefreshing(true);
							new PullGetData().execute();
						}
					});
				}
				else
				{
					refresherView.setEnabled(false);
				}

			}
		});
	}

	/**
	 * Tied to the main looper so that delayed refresh work runs on the UI thread, and
	 * onDestroyView can purge it.
	 */
	private BitrixProgressBar progressLoader;
	Handler refreshHandler = new Handler(Looper.getMainLooper());

	public void showPopupLoader(String customText)
	{
		// Visibility is checked on the calling thread before posting; the loader is shown only
		// from the GONE state, so repeated calls do not restart it.
		if (mPopupProgressContainer.getVisibility() == View.GONE)
		{
			final Activity activity = (Activity)getContext();
			if (activity != null)
			{
				// A null or empty customText falls back to the default loading string.
				final String message = TextUtils.isEmpty(customText) ?
						activity.getString(R.string.loading_webview)
						: customText;

				activity.runOnUiThread(() -> {

					if (mPopupProgressContainer != null)
					{
						AnimatorSet animatorSet = new AnimatorSet();
						// setDuration on the set applies 600 ms to every child animation. The
						// shape grows from scale 0 to its current scale while fading from 0 to 1.
						animatorSet.setDuration(600);

						animatorSet.playTogether(
								Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(
										mPopupProgressShape,
										"scaleX",
										0,
										mPopupProgressShape.getScaleX()
								)),
								Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(
										mPopupProgressShape,
										"scaleY",
										0,
										mPopupProgressShape.getScaleY()
								)),
								Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(
										mPopupProgressShape,
										"alpha",
										0,
										1
								))
						);

						mPopupProgressText.setText(message);
						mPopupProgressContainer.setVisibility(View.VISIBLE);
						animatorSet.start();
					}
				});
			}
		}
	}


	public void hidePopupLoader()
	{
		if (mPopupProgressContainer.getVisibility() == View.VISIBLE)
		{
			((Activity)getContext()).runOnUiThread(() -> {

				// Rechecks the activity, because the fragment may have detached between the post
				// and this run.
				if (getActivity() != null && mPopupProgressContainer != null)
				{

					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.setDuration(600);

					animatorSet.playTogether(
							Glider.glide(Skill.ExpoEaseOut, 100, ObjectAnimator.ofFloat(
									mPopupProgressShape,
									"alpha",
									1,
									0
							))
					);


					animatorSet.addListener(new Animator.AnimatorListener()
					{
						@Override
						public void onAnimationStart(Animator animator)
						{

						}

						@Override
						public void onAnimationEnd(Animator animator)
						{
							// The container is hidden only after the fade ends. The shape is left
							// at alpha 0, and the next show starts again from 0.
							mPopupProgressContainer.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationCancel(Animator animator)
						{

						}

						@Override
						public void onAnimationRepeat(Animator animator)
						{

						}
					});
					animatorSet.start();
				}
			});
		}
	}

	@Override
	public void showProgress()
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(() -> {
				// Only GONE is switched to VISIBLE; INVISIBLE is left unchanged.
				if (mProgressContainer.getVisibility() == View.GONE)
				{
					mProgressContainer.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	public void hideProgress()
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(() -> {
				// Skips the call while a fade-out is running, so the animation and its listener
				// are not stacked.
				if (hideProgressAnimationInActive)
					return;
				if (mProgressContainer.getVisibility() == View.VISIBLE)
				{
					// Animate and hide
					Animation animation = AnimationUtils.loadAnimation(activity, R.anim.loading_screen_out);
					animation.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							hideProgressAnimationInActive = true;
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							// Rechecks visibility, because showProgress may run during the fade.
							if (mProgressContainer.getVisibility() == View.VISIBLE)
								mProgressContainer.setVisibility(View.GONE);
							hideProgressAnimationInActive = false;
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{
						}
					});
					mProgressContainer.startAnimation(animation);
				}

			});
		}
	}

	/**
	 * Runs the pull-to-refresh action off the UI thread. The owning fragment is captured from the
	 * WebView when the task is created.
	 */
	private class PullGetData extends AsyncTask<Void, Void, String>
	{
		final WebViewFragment parentFragment = webView.getParentFragment();

		@Override
		protected String doInBackground(Void... params)
		{
			if (NetUtils.isNetworkAvailable(getContext()))
			{
				if (webView != null)
				{
					if (parentFragment != null
							&& parentFragment.mJsCallBack != null
							&& parentFragment.mJsCallBack.length() > 0)
					{
						// An empty JSON object is passed as the callback's parameters.
						executeCallback(parentFragment.mJsCallBack, "{}");
					}
					else
					{
						((Activity)getContext()).runOnUiThread(() -> {
							if (webView != null)
							{
								// Reload is posted to the UI thread, because the WebView may only
								// be touched there.
								webView.reload();
							}
						});

					}
				}

			}
			return "";
		}

		@Override
		protected void onPostExecute(String o)
		{
			super.onPostExecute(o);

			Context ctx = getContext();
			// Returns early when the context is gone or the network is up, so the spinner is
			// stopped here only on the offline path.
			if (ctx == null || NetUtils.isNetworkAvailable(ctx))
				return;

			Toast.makeText(ctx, ctx.getString(R.string.noInternetConnection),
					Toast.LENGTH_SHORT).show();
			refresherView.setRefreshing(false);
		}
	}

	public String getData()
	{
		return mData;
	}

	public void setData(String data)
	{
		this.mData = data;
	}

	public String getPageId()
	{
		return pageId;
	}

	public void setPageId(String pageId)
	{
		this.pageId = pageId;
	}

	public NativeInput getNativeInput()
	{
		return nativeInput;
	}

	public SlidingPanel getSlidingPanel()
	{
		return mSlidingPanel;
	}

	@Override
	public void onAppConfigChanged()
	{
		SliderContext context = (SliderContext)getContext();
		if (context != null)
		{
			// Nothing changes when the fragment is detached or no loading background is
			// configured.
			AppConfig.ControllerSettings.LoadingBackground loadingBackground = context.getAppConfig().controllerSettings.loadingBackground;
			if (loadingBackground != null)
			{
				Drawable image = AppConfig.createBackgroundConsideringLandscapeOrientation(
						context, loadingBackground.color, loadingBackground.image, loadingBackground.imageLandscape);
				BackgroundDrawable.FillMode fillMode = AppConfig.getBackgroundFillMode(loadingBackground.fillMode);
				Drawable bg = new BackgroundDrawable(context.getResources(), image, fillMode);

				context.runOnUiThread(() -> {
					// The overlay and the web view backgrounds are updated together on the UI
					// thread.
					mProgressContainer.setBackground(bg);
					updateWebViewBackground();
				});
			}
		}
	}

	public void executeCallback(String callbackId, String params)
	{
		if (cordovaWebView != null)
		{
			// Parameters are inserted as raw JavaScript. ("cb", null) gives
			// window.app.CallBackExecute('cb',{}); and ("cb", "") gives
			// window.app.CallBackExecute('cb',""). A non-empty value must already be a valid
			// JavaScript expression.
			String script = String.format("window.app.CallBackExecute('%s',%s);", callbackId,
					(null != params)
							? params.isEmpty()
							? "\"\""
							: params
							: "{}");
			WebUtils.evaluateJavascript(cordovaWebView, script);
		}
	}

	private void updateWebViewBackground()
	{
		// The root view is redrawn even when there is no web view to repaint.
		if (lastCreatedView != null)
		{
			if (webView != null)
			{
				Activity activity = (Activity)getContext();
				activity.runOnUiThread(() -> {
					// The configuration is read inside the runnable, so the background reflects
					// the settings at run time, not at the time of the call.
					AppConfig.ControllerSettings.MainBackground mainBackground = ((SliderContext)getContext()).getAppConfig().controllerSettings.mainBackground;
					Drawable image = AppConfig.createBackgroundConsideringLandscapeOrientation(
							((SliderContext)getContext()), mainBackground.color, mainBackground.image, mainBackground.imageLandscape);

					BackgroundDrawable.FillMode fillMode = AppConfig.getBackgroundFillMode(mainBackground.fillMode);
					BackgroundDrawable bg = new BackgroundDrawable(getContext().getResources(), image,
							fillMode);
					webView.setBackground(bg);
				});
			}
			lastCreatedView.invalidate();
		}
	}

	public void enableScroll(boolean enabled)
	{
		if (webView != null)
		{

			// Both the scroll bar and the view's own scroll switch change together.
			webView.setVerticalScrollBarEnabled(enabled);
			webView.setScrollEnabled(enabled);
		}
	}


	public void setEnableCaptureKeyboard(boolean enable)
	{
		if (webView != null)
		{
			// Subscribing twice is prevented by the flag. Dropping backpressure discards keyboard
			// states that arrive faster than they are handled.
			if (enable && !isGlobalLayoutListenerAdded)
			{
				keyboardOpenSubscription = ((SliderContext)getActivity())
						.getKeyboardOpen().onBackpressureDrop()
						.subscribe(opened -> {
							if (!isAdded())
								return;

							// Each transition posts a "will" and a "did" event back to back.
							// Repeated reports of the same state post nothing. While the keyboard
							// is visible, any value other than TRUE counts as closing it.
							if (Boolean.TRUE.equals(opened) && !isSoftKeyboardVisible)
							{
								isSoftKeyboardVisible = true;
								JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onKeyboardWillShow"));
								JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onKeyboardDidShow"));
							}
							else if (isSoftKeyboardVisible)
							{
								isSoftKeyboardVisible = false;
								JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onKeyboardWillHide"));
								JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onKeyboardDidHide"));
							}
						});
				isGlobalLayoutListenerAdded = true;
			}
			else if (!enable && isGlobalLayoutListenerAdded)
			{
				if (!keyboardOpenSubscription.isUnsubscribed())
					keyboardOpenSubscription.unsubscribe();
				keyboardOpenSubscription = Subscriptions.empty();
				isGlobalLayoutListenerAdded = false;
			}
		}
	}

	public void clearWebViewContent()
	{
		WebView v = webView();
		if (v != null)
		{
			((Activity)getContext()).runOnUiThread(() -> {
				// API 18 and later blank the page by loading about:blank; older versions use
				// clearView.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					v.loadUrl(BLANK_URL);
				}
				else
				{
					v.clearView();
				}
			});
		}
	}

	/**
	 * Prevents overlapping scroll animations. It is set and cleared by the animator's start and
	 * end callbacks.
	 */
	private boolean inScrolling;

	@Override
	public boolean scrollToTop()
	{
		if (webView != null)
		{
			// Returns false, meaning nothing was done, when there is no view, an animation is
			// already running, or the page is already at the top. Otherwise it animates scrollY to
			// 0 over 300 ms and returns true.
			if (!inScrolling && webView.canScrollVertically(-1))
			{
				ObjectAnimator scroller = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0)
						.setDuration(300);
				scroller.addListener(new Animator.AnimatorListener()
				{
					@Override
					public void onAnimationStart(Animator animation)
					{
						inScrolling = true;
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						inScrolling = false;
					}

					@Override
					public void onAnimationCancel(final Animator animation)
					{

					}

					@Override
					public void onAnimationRepeat(final Animator animation)
					{

					}
				});
				scroller.start();
				return true;
			}
		}
		return false;
	}


	@Override
	public void refresh()
	{
		final Activity activity = (Activity)getContext();
		if (activity != null)
		{
			activity.runOnUiThread(() -> {
				// Skipped while a refresh is already showing, so a programmatic refresh never
				// starts a second task.
				if (refresherView != null && !refresherView.isRefreshing())
				{
					refresherView.setRefreshing(true);
					new PullGetData().execute();
				}
			});
		}
	}


	public void subscribeToJsEvent(String eventName)
	{
		// Null and empty names are ignored. Adding a name twice keeps one entry, and one removal
		// then drops it.
		if (null != eventName && !eventName.isEmpty())
			synchronized (subscribedJsEvents)
			{
				subscribedJsEvents.add(eventName);
			}
	}


	public void unsubscribeFromJsEvent(String eventName)
	{
		if (null != eventName && !eventName.isEmpty())
			synchronized (subscribedJsEvents)
			{
				subscribedJsEvents.remove(eventName);
			}
	}

	public JSONArray getJsEventsArray()
	{
		// The array is a snapshot copy, taken under the lock, so later changes to the set do not
		// affect it.
		synchronized (subscribedJsEvents)
		{
			return new JSONArray(subscribedJsEvents);
		}
	}

	public void clearJsEventsSubscriptions()
	{
		// Afterwards, subscribed events stop reaching this page until names are added again.
		synchronized (subscribedJsEvents)
		{
			subscribedJsEvents.clear();
		}
	}

}
