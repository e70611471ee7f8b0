/*
 * Exposes native Android behavior to pages running in Cordova web views: each public method tagged
 * @JsAPI is a bridge entry point, and most of them parse a JSON object from the first argument and
 * then act on the navigation stack, pages, action bar, pickers, panels, clipboard, alarms or
 * launcher badge. Nearly every entry point first resolves the calling web view to its page,
 * navigator and fragment through associatedPage, associatedNavigator and associatedFragment, so
 * its effect stays on the page that made the call. Page-opening work runs on the Cordova thread
 * pool, and view changes are posted to the UI thread. Results return to JavaScript through
 * fragment callbacks, sendJavascript or WebUtils.executeBxCallback. Shared state covers static Rx
 * subjects read by other screens, static barcode fields, and per-instance subscriptions that are
 * released in onDestroy or replaced on the next call.
 */
package com.midavel.android.plugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.midavel.android.App;
import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.TabActivity;
import com.midavel.android.action_sheet.ActionSheet;
import com.midavel.android.action_sheet.ActionSheetManager;
import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.auth.Authorization;
import com.midavel.android.barcodescanner.BarcodeCaptureActivity;
import com.midavel.android.buttons.ActionBarButton;
import com.midavel.android.buttons.BadgeList;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.buttons.CustomButtonFactory;
import com.midavel.android.cache.CachableDownloader;
import com.midavel.android.cache.WebBundleCache;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.PassVarController;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.android.gallery.BXGalleryPagerFragment;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.ComponentModel;
import com.midavel.android.navigation.ActionBar;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.navigation.PageFragmentView;
import com.midavel.android.net.NetUtils;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.android.posting_form.PostingForm;
import com.midavel.android.remote_file_viewer.FileViewer;
import com.midavel.android.services.SendPeriodicDataService;
import com.midavel.android.sliding_panel.SlidingPanel;
import com.midavel.android.web.BrowserWebViewFragment;
import com.midavel.android.web.BrowserWebViewPage;
import com.midavel.android.web.BundleWebViewFragment;
import com.midavel.android.web.WebUtils;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewClient;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.android.widgets.DatePicker;
import com.midavel.tools.Asserts;
import com.midavel.tools.RxUtils;
import com.midavel.tools.Utils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.json.JsonUtils;
import com.google.gson.Gson;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.predicates.Not;

import flexjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

@UseModules(
  value = {DrawerModule.class, ListModule.class, MenuModule.class, NativeInputModule.class, JavascriptEventModule.class}
)
public class BitrixMobile extends ModularizedCordovaPlugin {
  public final static String API_VERSION = "25";

  // Set by openBarCodeScanner immediately before the scanner activity starts, and reset to null at
  // the start of every call. Because they are static, the scan result can reach the right callback
  // and web view without this plugin instance.
  public static String barCodeCallback = "";
  public static WebView barcodeWebview;

  // BehaviorSubject replays its latest value, so a subscriber that attaches after setPanelPages
  // still receives the most recent notifications page URL.
  private static final Subject<String, String> onNotificationPageUrlSet = BehaviorSubject.create();
  // PublishSubject emits only to current subscribers; refreshPanelPage pushes null into it as a
  // bare "refresh now" signal, so a refresh sent while nobody listens is lost.
  private static final Subject<?, ?> onNotificationPageRefresh = PublishSubject.create();
  // Carries JSON from sendDataToForm to whatever is subscribed at that moment; values are not
  // replayed to later subscribers.
  private static final PublishSubject<JSONObject> onSendDataToForm = PublishSubject.create();

  // A single static worker thread, so asyncRequest calls from every plugin instance run one at a
  // time in submission order.
  private static final ExecutorService ASYNC_REQUEST_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();

  @Override
  public Boolean shouldAllowBridgeAccess(String url) { return true; }

  // These accessors expose the subjects as plain Observables, so outside callers can subscribe but
  // cannot emit.
  public static Observable<String> onNotificationPageUrlSet() { return onNotificationPageUrlSet; }
  public static Observable<?> onNotificationPageRefresh() { return onNotificationPageRefresh; }
  public static Observable<JSONObject> onSendDataToForm() { return onSendDataToForm; }

  private interface FragmentAction {
    void execute(WebViewFragment fragment);
  }

  // Iterates the Option, so the action runs once when the calling web view has a parent fragment
  // and not at all otherwise.
  private void doWithFragment(FragmentAction action) {
    for ( WebViewFragment fragment : associatedFragment() ) {
      action.execute(fragment);
    }
  }
  // Holds the single pending date-picker result subscription for this instance; showDatePicker
  // replaces it and hideDatePicker drops it, so only the latest request can fire a callback.
  Subscription datePickerSub;

  // Collects the long-lived subscriptions made by openWebComponent and addButtons so that they end
  // together when the plugin is destroyed.
  private CompositeSubscription subscriptions = new CompositeSubscription();

  @Override
  public void onDestroy() {
    // clear() unsubscribes and removes every member but leaves the composite usable, unlike
    // unsubscribe(), which would make later add() calls unsubscribe immediately.
    if ( !subscriptions.isUnsubscribed() ) { subscriptions.clear(); }
    super.onDestroy();
  }

  @JsAPI(version = 1)
  public void addUserListButton(JSONArray args) {
  }

  @JsAPI(version = 6)
  public void removeAllCache(JSONArray args) {
  }

  @JsAPI(version = 7)
  public void showDocumentsCache(JSONArray args) {}

  @JsAPI(version = 8)
  public void offerAndroidAccountContactsSync(JSONArray args) {}

  @JsAPI(version = 1)
  public void enableLoadingScreen(JSONArray args) {
  }

  @JsAPI(version = 1)
  public void enableCaptureKeyboard(JSONArray args) throws JSONException {
    // The argument array is not read: capture is always switched on for the calling fragment, and
    // nothing happens when there is no fragment.
    Fn.OptionMatcher.optionSwitch(associatedFragment())
      .caseSome(fragment -> fragment.setEnableCaptureKeyboard(true));
  }

  @JsAPI(version = 15)
  public void enablePagerSwiping(JSONArray args) throws JSONException {
    // When no first argument is given it defaults to "YES", so a bare call enables swiping.
    final boolean enable = Utils.yesOrTrue(args.optString(0, "YES"));
    Fn.ifSome(associatedFragment(), fragment -> fragment.webView().setEnableSwiping(enable));
  }

  @JsAPI(version = 26)
  public void forceReloadBundle(JSONArray args) {
    // Emits into the fragment's onPageReload stream; for pages built by openWebComponent that
    // stream is wired to a forced bundle download.
    cordova.getThreadPool().execute(() -> {
      Fn.ifSome(associatedFragment(), fragment -> {
        fragment.getWebViewClient().onPageReload().onNext(null);
      });
    });
  }

  // Opens a page whose content is a downloaded bundle rather than a live URL: the fragment starts
  // on about:blank and switches to the unpacked bundle once downloadWebPageBundle succeeds. A
  // model with an empty url does nothing.
  @JsAPI(version = 26)
  public void openWebComponent(JSONArray args) {
    cordova.getThreadPool().execute(() -> {
      final PageModel pageModel = obtainPageModel(args);
      if (!pageModel.url.isEmpty()) {
        final WebViewFragment fragment;
        if (((TabActivity) activity()).getCachableDownloader()
          .bundleAlreadyExists(UrlRecognizer.get(pageModel.url).getObjUrl().getPath())) {
          fragment = new BundleWebViewFragment();
        } else {
          fragment = new WebViewFragment();
        }
        // Placeholder until onSuccess in downloadWebPageBundle calls updateUrl with the bundle's
        // final URL.
        fragment.setInitialUrl("about:blank");
        fragment.setPageId(pageModel.page_id);
        final WebViewPage page = new WebViewPage(activity(), fragment, associatedNavigator().getLevel());
        // Every web client the fragment creates has its reload events mapped to a download with
        // force set to true; the subscription joins subscriptions so it ends with the plugin.
        subscriptions.add(fragment.onWebClientCreated()
          .flatMap(WebViewClient::onPageReload)
          .subscribe(o -> downloadWebPageBundle(pageModel.url, page, true)));

        // When the calling page is marked discardOnOpeningNewPage, its layer is removed on the UI
        // thread, and the addPage call below then receives no parent layer because the same
        // predicate is negated there.
        Fn.ifSome(
          associatedPage().filter(Page::discardOnOpeningNewPage).flatMap(Page::layer),
          layer -> activity().runOnUiThread(
            () -> associatedNavigator().removeLayer(layer)
          )
        );
        // The "reload cache" action on the page view clears the error state, shows progress and
        // repeats the download without forcing.
        subscriptions.add(page.pageFragment().view()
          .flatMap(PageFragmentView::onReloadCacheClicked)
          .subscribe(o -> {
            page.hideError();
            page.getFragment().showProgress();
            downloadWebPageBundle(pageModel.url, page, false);
          }));
        JsonPageSettings.apply(page, pageModel);
        associatedNavigator().addPage(page, associatedPage().filter(Not.not(Page::discardOnOpeningNewPage)).flatMap(Page::layer), true);
        // The first download passes force as false; only reload events from the web client pass
        // true.
        downloadWebPageBundle(pageModel.url, page, false);
      }
    });
  }

  // Downloads a web bundle into the app's files directory under the URL's last path segment plus
  // ".tar.gz", e.g. ".../apps/chat" becomes "chat.tar.gz", and reports back to the page through
  // the CacheResult callbacks.
  private void downloadWebPageBundle(String url, WebViewPage page, boolean force) {
    final TabActivity activity = (TabActivity) activity();
    final URL bundleUrl = UrlRecognizer.get(url).getObjUrl();
    activity.getCachableDownloader().download(
      bundleUrl,
      new File(activity.getFilesDir(), Uri.parse(url).getLastPathSegment() + ".tar.gz"),
      new CachableDownloader.CacheResult() {
        @Override
        public void onSuccess(WebBundleCache.BundleDescriptor descriptor) {
          // setBundleDir runs before updateUrl, so the source directory is already set when the
          // fragment receives its new URL.
          page.getFragment().setBundleDir(descriptor.getSourceDir());
          page.getFragment().updateUrl(UrlRecognizer.getFinalURL(descriptor.getUrlPath()));
        }

        @Override
        public void onError() {
          // Swaps the page to its error view and stops the spinner; the reload-cache subscription
          // set in openWebComponent lets the user retry from there.
          page.showError();
          page.getFragment().hideProgress();
        }
      },
      force
    );
  }

  @JsAPI(version = 21)
  public void openComponent(JSONArray args) throws JSONException {
    // The JSON is parsed on the calling thread, so a malformed argument throws JSONException back
    // to the bridge; Gson mapping and component inclusion then run on a new single-thread executor
    // created for this call.
    final JSONObject params = new JSONObject(args.getString(0));
    Executors.newSingleThreadExecutor().execute(() -> {
      final ComponentModel model = new Gson().fromJson(params.toString(), ComponentModel.class);
      ((App) activity().getApplicationContext()).getJsComponentManager()
        .includeComponent(activity(), model, associatedNavigator().getLevel());
    });
  }

  // Opens a browser-style page with the modern style flag, after clearing every page from the
  // associated navigator, so the new page becomes its only page. An empty or missing url does
  // nothing.
  @JsAPI(version = 16)
  public void openMarketplaceApp(JSONArray args) throws JSONException {
    final JSONObject params = new JSONObject(args.getString(0));
    final String url = params.optString("url", "");
    final String title = params.optString("title", "");
    if ( !url.isEmpty() ) {
      final BrowserWebViewFragment fragment = new BrowserWebViewFragment();
      Bundle bundle = new Bundle();
      bundle.putString("pageUrl", url);
      fragment.setArguments(bundle);
      final BrowserWebViewPage<?> page = new BrowserWebViewPage<>(activity(), fragment);
      page.setTitle(title);
      page.actionBar.subscribe(ActionBar::showTitleBar);
      page.setUsingBx24ModernStyle(true);
      associatedNavigator().clear();
      associatedNavigator().addPage(page);
    }
  }

  @JsAPI(version = 14)
  public void setButtonBadge(JSONArray args) throws JSONException {
    JSONObject params = new JSONObject(args.getString(0));
    // A missing or empty "code" is ignored; a missing "value" sets the badge to 0.
    String tabCode = params.optString("code", null);
    int value = params.optInt("value", 0);
    if ( tabCode != null && !tabCode.isEmpty() )
      BadgeList.updateBadgeList(tabCode, value);
  }

  @JsAPI(version = 14)
  public void setTopBarColors(JSONArray args) throws JSONException {
    // Runs at most once, only when the calling web view belongs to a page. Each of the three color
    // keys is applied independently, and a missing key leaves that setting unchanged.
    for ( WebViewPage page : associatedPage() ) {
      final JSONObject params = new JSONObject(args.getString(0));
      Fn.ifSome(
        JsonUtils.optString(params, "background")
          .flatMap(com.midavel.android.Utils::parseColorDrawable),
        drawable -> {
          page.setActionbarBackground(Option.some(drawable));
          // The drawable is always stored on the page, but the status bar is repainted only when
          // this page is on screen: its navigator is the stack's current navigator and the page is
          // that navigator's current page.
          if (activity().getNavigatorStack().getCurrentNavigator() == associatedNavigator()
            && associatedNavigator().getCurrentPage() == page) {
            ActionBar.setStatusBarBackground(Option.some(drawable));
          }
        }
      );
      Fn.ifSome(
        JsonUtils.optString(params, "titleText")
          .flatMap(com.midavel.android.Utils::parseColor),
        color -> page.setTitleColor(Option.some(color))
      );
      Fn.ifSome(
        JsonUtils.optString(params, "titleDetailText")
          .flatMap(com.midavel.android.Utils::parseColor),
        color -> page.setDescriptionColor(Option.some(color))
      );
    }
  }

  @JsAPI(version = 10)
  public void titleAction(JSONArray args) throws JSONException {
    for ( WebViewPage page : associatedPage() ) {
      // Expects {"action": ..., "params": {...}}; an action other than show, hide or setParams
      // falls through the switch and is ignored.
      final String action = new JSONObject(args.getString(0)).optString("action");
      final JSONObject params = new JSONObject(args.getString(0)).optJSONObject("params");
      switch (action) {
        case "show":
          // take(1) applies the change to the action bar current at subscription time instead of
          // staying subscribed for later emissions.
          page.actionBar.take(1).subscribe(ActionBar::showTitleBar);
          break;
        case "hide":
          page.actionBar.take(1).subscribe(ActionBar::hideTitleBar);
          break;
        case "setParams":
          if (params != null) {
            page.setIcon(new PageModel.PageTitleParams(params));
            Fn.ifSome(JsonUtils.optString(params, "text"), page::setTitle);
            Fn.ifSome(JsonUtils.optString(params, "detailText"), page::setDescription);
            String callback = params.optString("callback", null);
            // An empty callback becomes null, so Option.option yields none and
            // setTitleOnClickListener receives none instead of a listener for an empty function
            // name.
            if (TextUtils.isEmpty(callback)) {
              callback = null;
            }
            page.setTitleOnClickListener(Option.option(callback)
              .filter(Not.not(String::isEmpty))
              .map(titleCallback -> () -> page.getFragment().executeCallback(titleCallback, null)));
          }
          break;
      }
    }
  }

  @JsAPI(version = 2)
  public void checkOpenStatus(JSONArray args) throws JSONException {
    // Replies through the given callback with {"status":"visible"} only when this page is the
    // current page of the current navigator, and with {"status":"notvisible"} otherwise. A missing
    // "callback" key throws JSONException.
    for ( WebViewPage page : associatedPage() ) {
      final JSONObject params = new JSONObject(args.getString(0));
      final Page currentPage = associatedNavigator().getCurrentPage();
      final String visibility = activity().getNavigatorStack().getCurrentNavigator() == associatedNavigator()
        && page == currentPage ? "visible" : "notvisible";
      page.getFragment().executeCallback(params.getString("callback"), String.format("{\"status\":\"%s\"}", visibility));
    }
  }

  @JsAPI(version = 1)
  public void enableScroll(JSONArray args) throws JSONException {
    // Unlike enablePagerSwiping there is no default here: getString(0) throws JSONException when
    // the argument is missing.
    final boolean enable = Utils.yesOrTrue(args.getString(0));
    Fn.ifSome(associatedPage(), page -> page.getFragment().enableScroll(enable));
  }

  @JsAPI(version = 1)
  public void addButtons(JSONArray args) throws Exception {
    // Builds one action-bar button per key of the buttons object and sorts them into left and
    // right lists. The setter for a side is called again after every addition with the growing
    // list, so the last call carries every button for that side; a side that receives no buttons
    // is never touched and keeps what it had.
    for (WebViewPage page : associatedPage()) {
      JSONObject buttons = new JSONObject(args.getString(0));
      final List<ActionBarButton> left = new ArrayList<>(), right = new ArrayList<>();
      for (int i = 0; i < buttons.names().length(); i++) {
        final CustomButtonFactory factory = new CustomButtonFactory(activity());
        final ButtonSetting buttonSettings =
          new ButtonSetting(buttons.getJSONObject(buttons.names().getString(i)));
        final ActionBarButton button = factory.getButtonFromSettings(buttonSettings);
        // throttleFirst keeps the first click and drops further clicks for one second, e.g. taps
        // at 0 ms, 400 ms and 1200 ms run the handler for the first and third. The handler then
        // runs on the io scheduler, off the UI thread.
        subscriptions.add(button.onButtonClicked()
          .throttleFirst(1000, TimeUnit.MILLISECONDS)
          .observeOn(Schedulers.io())
          .subscribe(e -> executeJsButtonHandler(button, buttonSettings, page.getFragment())));

        List<ActionBarButton> sideButtons = buttonSettings.position == ButtonSetting.Position.LEFT ? left : right;
        sideButtons.add(button);
        final Fn.VoidUnary<Option<List<ActionBarButton>>> set = buttonSettings.position == ButtonSetting.Position.LEFT
          ? page::setLeftButton
          : page::setRightButton;
        set.apply(Option.some(sideButtons));
      }
    }
  }

  // Wraps the same handler logic used by addButtons as a plain click listener for callers outside
  // this class.
  public static View.OnClickListener createJsButtonHandler(final ButtonSetting buttonSetting, WebViewFragment fragment) {
    return v -> executeJsButtonHandler(v, buttonSetting, fragment);
  }

  // Does nothing once the fragment is detached from its activity. A JS callback wins over the
  // "DISMISS" action: the callback runs and the view is deselected, otherwise DISMISS removes the
  // owning page and all later pages from its navigator. In every attached case the button's event
  // name is then posted, even when neither a callback nor an action is set.
  private static void executeJsButtonHandler(final View v, ButtonSetting buttonSetting, WebViewFragment fragment) {
    final SliderContext activity = (SliderContext) fragment.getActivity();
    if (activity != null) {
      if (buttonSetting.jsCallback != null) {
        fragment.executeCallback(buttonSetting.jsCallback, null);
        v.setSelected(false);
      } else if ("DISMISS".equals(buttonSetting.action)) {
        Fn.ifSome(
          activity.getNavigatorStack().findPage(WebViewPage.class, fragment),
          page -> Fn.ifSome(
            activity.getNavigatorStack().findNavigator(page),
            Navigator::removeCurrentAndSubsequentPages
          )
        );
      }
      JavascriptEventModule.postButtonClickEvent(activity, buttonSetting.eventName);
    }
  }

  @JsAPI(version = 1)
  @Deprecated
  public void loadPage(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
    // Kept as an alias of loadPageStart, which replaces the navigator's pages.
    loadPageStart(args);
  }

  @JsAPI(version = 1)
  public void setPageID(JSONArray args) {
    // A missing argument sets the page id to "".
    doWithFragment(fragment -> fragment.setPageId(args.optString(0, "")));
  }

  @JsAPI(version = 1)
  @Deprecated
  public void openNewPage(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
    // Kept as an alias of loadPageBlank, which pushes a page without clearing.
    loadPageBlank(args);
  }

  @JsAPI(version = 6)
  public void setPageTitle(JSONArray args) throws JSONException {
    final JSONObject params = new JSONObject(args.getString(0));
    // Acts only when both a "title" key and a calling page exist. The title bar subscription has
    // no take(1), so it also applies to action bars emitted later.
    Fn.OptionMatcher2.optionSwitch(
      JsonUtils.optString(params, "title"),
      associatedPage()).caseSome((title, page) -> {
        page.setTitle(title);
        page.actionBar.subscribe(ActionBar::showTitleBar);
      });
  }

  @JsAPI(version = 3)
  public void removeButtons(JSONArray args) {
    Fn.ifSome(associatedPage(), (page) -> {
      // Only the right-side button is removed, and only on the action bar current at subscription
      // time; left buttons are untouched.
      page.actionBar.take(1).subscribe(ActionBar::removeRightButton);
    });
  }

  @JsAPI(version = 1)
  public void pullDown(JSONArray args) throws JSONException, MalformedURLException {
    if (args.length() > 0) {

      JSONObject clientData = new JSONObject(args.getString(0));

      WebView clientWebView = (WebView) webView.getView();
      WebViewFragment clientWebViewFragment = clientWebView.getParentFragment();

      if (
        clientWebViewFragment == null ||
        !(clientWebViewFragment instanceof WebViewFragment)
        ) return;

      String onPullAction = clientData.has("action") ? clientData.getString("action") : "";
      String onPullCallback = clientData.has("callback") ? clientData.getString("callback") : "";

      boolean enabled = true;
      String pullMessage = "";
      String downMessage = "";
      String refreshingMessage = "";

      if (
        clientData.has("enable") &&
        clientData.has("pulltext") &&
        clientData.has("downtext") &&
        clientData.has("loadtext")
        ) {
        enabled = clientData.getString("enable").equalsIgnoreCase("YES");
        pullMessage = clientData.optString("pulltext", "");
        downMessage = clientData.optString("downtext", "");
        refreshingMessage = clientData.optString("loadtext", "");
        clientWebViewFragment.setPullSettings(
          enabled, pullMessage, downMessage,
          onPullCallback, onPullAction, refreshingMessage
        );
      }

    }
  }

  @JsAPI(version = 9)
  public void pullDownLoadingStart(JSONArray args) {
    Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome(fragment ->
        com.midavel.android.Utils.UI_HANDLER.postDelayed(() -> {
          if (fragment.getPull() != null) {
            fragment.getPull().setRefreshing(true);
          }
        }, 500)
    );
  }

  @JsAPI(version = 1)
  public void pullDownLoadingStop(JSONArray args) {
    Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome(fragment ->
      com.midavel.android.Utils.UI_HANDLER.postDelayed(() -> {
        if (fragment.getPull() != null) {
          fragment.getPull().setRefreshing(false);
        }
      }, 2000)
    );
  }

  // Returns null when there is no calling fragment or that fragment has no panel; both show and
  // hide treat null as "do nothing".
  private @Nullable
  SlidingPanel getCurrentSlidingPanel() {
    final WebViewFragment fragment =
      associatedFragment().getOrNull();
    return (fragment != null) ? fragment.getSlidingPanel() : null;
  }

  // With an argument, the panel is cleared and rebuilt from the "buttons" object; the second
  // addButton flag is false only for the first button. Without an argument, the existing content
  // is shown again.
  @JsAPI(version = 7)
  public void showSlidingPanel(JSONArray args) throws JSONException {
    final SlidingPanel slidingPanel = getCurrentSlidingPanel();
    if (null != slidingPanel) {
      if (args.length() > 0) {
        slidingPanel.clear();

        final JSONObject otherParams = new JSONObject(args.getString(0));
        final JSONObject buttons = otherParams.getJSONObject("buttons");

        for (int i = 0; i < buttons.names().length(); i++) {
          final JSONObject button = buttons.getJSONObject(buttons.names().getString(i));
          slidingPanel.addButton(button, i > 0);
        }

        // "hidden_sliding_panel" defaults to "YES", which makes the panel non-sticky; any value
        // other than "yes" in any case makes it sticky.
        slidingPanel.setSticky(!otherParams.optString("hidden_sliding_panel", "YES").equalsIgnoreCase("yes"));
      }

      // Shown via runOnUiThread, since a bridge call need not arrive on the UI thread.
      activity().runOnUiThread(slidingPanel::show);
    }
  }

  @JsAPI(version = 7)
  public void hideSlidingPanel(JSONArray args) {
    final SlidingPanel buttonPanel = getCurrentSlidingPanel();
    if (null != buttonPanel)
      activity().runOnUiThread(buttonPanel::hide);
  }

  @JsAPI(version = 7)
  public void showButtonPanel(JSONArray args) throws JSONException {
    // Alias kept so both JS names drive the same panel.
    showSlidingPanel(args);
  }

  @JsAPI(version = 7)
  public void hideButtonPanel(JSONArray args) {
    hideSlidingPanel(args);
  }

  @JsAPI(version = 3)
  public void changeCurPageParams(JSONArray args) throws JSONException {
    for ( WebViewFragment fragment : associatedFragment() ) {
      JSONObject extras = new JSONObject(args.getString(0));
      // Both "callback" and "data" are required; the data is stored on the fragment first, where
      // getPageParams can read it later, and then echoed to the callback.
      if (extras.has("callback") && extras.has("data")) {
        fragment.setData(extras.getString("data"));
        fragment.executeCallback(extras.getString("callback"), extras.getString("data"));
      }
    }
  }

  @JsAPI(version = 3)
  public void getPageParams(JSONArray args) throws JSONException {
    // Runs only when a "callback" key and a calling fragment both exist, and passes whatever data
    // was last stored on the fragment, e.g. by changeCurPageParams.
    Fn.OptionMatcher2.optionSwitch(
      JsonUtils.optString(new JSONObject(args.getString(0)), "callback"),
      associatedFragment()).caseSome((optCallback, fragment) -> {
      fragment.executeCallback(optCallback, fragment.getData());
    });
  }

  // Sends a request to the resolved URL and discards the outcome: getResponseCode is called only
  // to make the connection perform the request, no result goes back to JavaScript, and an
  // IOException is only printed. Without a "url" key nothing is queued.
  @JsAPI(version = 2)
  public void asyncRequest(JSONArray args) throws JSONException {
    final JSONObject request = new JSONObject(args.getString(0));

    if (request.has("url")) {
      final String url = request.optString("url");
      ASYNC_REQUEST_EXECUTOR_SERVICE.submit(new Runnable() {
        @Override
        public void run() {
          try {
            NetUtils.setupUrlConnection(UrlRecognizer.get(url).getObjUrl()).getResponseCode();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  @JsAPI(version = 1)
  public void loadLastFailedPage(JSONArray args) {
    // The URL comes from the fragment's "page" argument, but it is loaded into this plugin's own
    // web view. Both the argument array and that URL are checked with Asserts first.
    doWithFragment(fragment -> {
      Asserts.assertNotNull(args, "args");
      final String pageUrl = fragment.getArguments().getString("page", null);
      Asserts.assertNotNull(pageUrl, "pageUrl");
      webView.loadUrl(pageUrl);
    });
  }

  @JsAPI(version = 1)
  public void openRegister(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
    JSONObject extras = new JSONObject(args.getString(0));
    if (extras.has("url")) {
      String url;
      if (
        !extras.getString("url").contains("https://") &&
          !extras.getString("url").contains("http://")
        ) {
        url = String.format("%s%s", activity().mPref.getServer(), extras.getString("url"));
      } else {
        url = String.format("%s", extras.getString("url"));
      }
      WebViewFragment fragment = new WebViewFragment();
      fragment.setInitialUrl(UrlRecognizer.getFinalURL(url));
      if (extras.has("title")) fragment.getArguments().putString("title", extras.optString("title"));
      if (extras.has("data")) fragment.getArguments().putString("data", extras.optString("data"));
      fragment.getArguments().putBoolean("isregister", true);
      associatedNavigator().addPage(new WebViewPage(activity(), fragment, associatedNavigator().getLevel()));
    }
  }

  @JsAPI(
    version = 13
  )
  public void notificationBar(JSONArray args) throws JSONException {
    final JSONObject params = new JSONObject(args.getString(0));
    final String action = params.optString("action");
    final JSONObject notification = params.optJSONObject("params");
    for ( WebViewFragment fragment : associatedFragment() ) {
      // The fragment object itself is stored under "owner" before the switch, so every action
      // hands the manager a notification that references its calling fragment. An action other
      // than add, show or hide is ignored.
      notification.put("owner", fragment);
      PopupNotificationsManager popupNotifyManager = activity().getNotificationsManager();
      switch (action) {
        case "add":
          popupNotifyManager.handleAddAction(notification);
          break;
        case "show":
          popupNotifyManager.handleShowAction(fragment, notification);
          break;
        case "hide":
          popupNotifyManager.handleHideAction(notification);
          break;
      }
    }
  }

  @JsAPI(version = 1)
  public void getInfo(JSONArray args) {
    // Ignores its arguments and sends three scripts in order: appLang set to the device language
    // code, e.g. "en", authStatus set to the fixed text after_logout, and then a call to
    // Localize().
    webView.sendJavascript(String.format("appLang = '%s';", Locale.getDefault().getLanguage()));
    webView.sendJavascript(String.format("var authStatus = '%s'", "after_logout"));
    webView.sendJavascript("Localize();");
  }

  @JsAPI(version = 1)
  public void hideSplashScreen(JSONArray args) {
    // Unlike showSplashScreen, hide() is called directly on the calling thread rather than through
    // runOnUiThread.
    activity().mSplashController.hide();
  }

  @JsAPI(version = 1)
  public void showSplashScreen(JSONArray args) throws JSONException {
    final AppActivity activity = activity();
    final SplashScreenController splashController = activity.mSplashController;
    activity.runOnUiThread(splashController::show);
  }

  // Pushes a new page on top of the associated navigator without clearing it, on the Cordova
  // thread pool. An invalid URL does nothing. A valid URL that is neither a mobile-app URL nor
  // whitelisted is handed to an external app via ACTION_VIEW using the raw model URL.
  @JsAPI(version = 6)
  public void loadPageBlank(JSONArray args) {
    cordova.getThreadPool().execute(() -> {

      final PageModel pageModel = obtainPageModel(args);

      final UrlRecognizer urlWrapper = UrlRecognizer.get(pageModel.url);
      if (urlWrapper.isValid()) {
        String url = pageModel.url;
        if (urlWrapper.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(urlWrapper.getFinalUrl())) {
          final WebViewFragment fragment = new WebViewFragment();
          fragment.setInitialUrl(urlWrapper.getFinalUrl());
          fragment.setPageId(pageModel.page_id);
          final WebViewPage page = new WebViewPage(activity(), fragment, associatedNavigator().getLevel());
          JsonPageSettings.apply(page, pageModel);

          // Same discard rule as openWebComponent: a discardable calling page loses its layer, and
          // the new page is then added with no parent layer.
          Fn.ifSome(
            associatedPage().filter(Page::discardOnOpeningNewPage).flatMap(Page::layer),
            layer -> activity().runOnUiThread(
              () -> associatedNavigator().removeLayer(layer)
            )
          );
          associatedNavigator().addPage(page, associatedPage().filter(Not.not(Page::discardOnOpeningNewPage)).flatMap(Page::layer), true);
        } else {
          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          activity().startActivity(intent);
        }
      }

    });
  }

  @JsAPI(version = 6)
  public void loadPageStart(JSONArray args) {
    cordova.getThreadPool().execute(() -> {

      final PageModel pageModel = obtainPageModel(args);
      final UrlRecognizer urlWrapper = UrlRecognizer.get(pageModel.url);
      if (urlWrapper.isValid()) {
        final boolean localFile = pageModel.url.startsWith("file://");
        final String url = localFile
          ? com.midavel.android.Utils.encodeURL(String.valueOf(Uri.parse(pageModel.url)))
          : UrlRecognizer.getFinalURL(pageModel.url);

        if (urlWrapper.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(urlWrapper.getFinalUrl())) {
          final WebViewFragment fragment = new WebViewFragment();
          fragment.setInitialUrl(url);
          fragment.setPageId(pageModel.page_id);
          final WebViewPage page = new WebViewPage(activity(), fragment, associatedNavigator().getLevel());
          JsonPageSettings.apply(page, pageModel);
          activity().getNavigator(associatedNavigator().getLevel()).clear();
          activity().getNavigator(associatedNavigator().getLevel()).addPage(page);
        } else {
          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          activity().startActivity(intent);
        }
      }

    });
  }

  private PageModel obtainPageModel(JSONArray args) {
    JSONObject model;
    try {
      model = new JSONObject(args.getString(0));
    } catch (JSONException e) {
      model = new JSONObject();
      if ( args.length() > 0 ) {
        try {
          model.put("url", args.optString(0));
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
      }
    }
    return new PageModel(model);
  }

  @JsAPI(version = 3)
  public void reload(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
    // Acts only when exactly one argument is passed. A missing "url" reloads the web view's
    // current URL; reading it and loading both happen inside the UI-thread task.
    if (args.length() == 1) {
      final JSONObject params = new JSONObject(args.optString(0));
      activity().runOnUiThread(() -> {
        final String url = params.optString("url", webView.getUrl());
        webView.loadUrl(UrlRecognizer.get(url).getFinalUrl());
      });
    }
  }

  @JsAPI(version = 3)
  public void openDocument(JSONArray args) throws JSONException {
    JSONObject params = new JSONObject(args.optString(0));

    // Known protocols are handled before resolution. The file name is taken from the "filename"
    // param first, then from a query parameter whose name matches "filename" in any case, e.g.
    // "?FileName=report.pdf" yields "report.pdf", then from the last path segment. If all of these
    // are empty or absent, the call returns silently.
    final String urlToRetrieve = params.optString("url", "");
    if (urlToRetrieve.isEmpty()) return;
    final Uri url = Uri.parse(UrlRecognizer.get(UrlRecognizer.handleKnownProtocols(urlToRetrieve)).getFinalUrl());

    String fileName = params.optString("filename", "");
    if (fileName.isEmpty()) {
      for (String name : url.getQueryParameterNames()) {
        if (name.equalsIgnoreCase("filename")) {
          fileName = url.getQueryParameter(name);
          break;
        }
      }
      if (fileName.isEmpty() && (fileName = url.getLastPathSegment()) == null) {
        return;
      }
    }
    final String finalFileName = fileName;

    activity().runOnUiThread(() -> {
      FileViewer.tryViewRemoteFile(activity(), url.toString(), finalFileName);
    });
  }

  @JsAPI(deserializeArguments = JsAPI.DeserializeArguments.YES, version = 10)
  public void showActionSheet(final ActionSheetDescriptor descriptor) {
    // The descriptor's id must come from a sheet made earlier by createActionSheet on the same
    // page's manager; the lookup runs on the thread pool.
    cordova.getThreadPool().execute(() -> Fn.ifSome(associatedPage(),
      page -> page.pageFragment().getActionSheetManager().show(descriptor.id)));
  }

  @JsAPI(deserializeArguments = JsAPI.DeserializeArguments.YES, version = 10)
  public void createActionSheet(final ActionSheetConfig config) {
    // Each button's click hides the sheet and then calls its JS callback with {"index": button
    // id}, plus "id" when the config has one. After all items are added, the onCreate callback
    // receives a descriptor holding the new sheet's id, which JS later passes to showActionSheet.
    cordova.getThreadPool().execute(() -> Fn.ifSome(associatedPage(), page -> {
      ActionSheetManager asManager = page.pageFragment().getActionSheetManager();
      ActionSheet actionSheet = asManager.create(config.id, config.title);
      for (final ActionSheetConfig.Button button : config.buttons) {
        final View.OnClickListener onClick = v -> {
          asManager.hide();
          WebUtils.executeBxCallback(webView, "app", button.callbackId, new Object[]{
            new HashMap<String, Object>() {
              {
                put("index", button.id);
                if (config.id != null) { put("id", config.id);}
              }
            }
          });
        };
        actionSheet.addItem(new ActionSheet.Item(button.title, null, onClick));
      }
      WebUtils.executeBxCallback(
        webView, "app",
        config.onCreateCallbackId, new Object[]{ new ActionSheetDescriptor(
          actionSheet.getId()
        ) }
      );
    }));
  }

  // Public field and no-argument constructor let the argument deserializer fill it for
  // showActionSheet; the one-argument constructor is used when replying to onCreate.
  public static class ActionSheetDescriptor {
    public String id;

    public ActionSheetDescriptor() {}

    public ActionSheetDescriptor(String actionSheetId) {
      this.id = actionSheetId;
    }
  }

  // Filled from the JSON argument of createActionSheet; the @JSON names map the keys "callback"
  // and "onCreate" to the integer callback ids.
  public static class ActionSheetConfig {
    public static class Button {
      public String id;
      public String title;

      @JSON(name = "callback")
      public int callbackId;
    }

    public String id;
    public String title;
    public Button[] buttons;

    @JSON(name = "onCreate")
    public int onCreateCallbackId;
  }

  @JsAPI(deserializeArguments = JsAPI.DeserializeArguments.YES, version = 6)
  public void openPhotos(BXGalleryPagerFragment.Parameters args) {
    if (args.photos != null && args.photos.length > 0) {
      final AppActivity activity = (AppActivity) cordova.getActivity();
      final BXGalleryPagerFragment fragment = new BXGalleryPagerFragment();
      final DisplayMetrics displayMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      Bundle bundle = new Bundle();
      bundle.putParcelableArray("PHOTOS_BUNDLE", args.photos);
      bundle.putString("DEFAULT_PHOTO", args.default_photo);
      bundle.putInt("SCREEN_HEIGHT", displayMetrics.heightPixels);
      bundle.putInt("SCREEN_WIDTH", displayMetrics.widthPixels);
      bundle.putString("ARGS_NAVIGATOR_LEVEL", associatedNavigator().getLevel());
      fragment.setArguments(bundle);
      Page page = new Page(activity, fragment, associatedNavigator().getLevel());
      page.setTitle(activity.getString(R.string.post_gallery_title));
      page.setIsModal(true);
      page.setActionbarBackground(Option.some(new ColorDrawable(Color.BLACK)));
      page.setActionBarVisibility(false);
      associatedNavigator().addPage(page);
    }
  }

  @JsAPI(version = 1)
  public void showAuthForm(JSONArray args) {
    // Does nothing unless the usingAppAccounts resource flag is true. The accounts form is shown
    // on the calling thread, while the status bar reset and drawer closing and locking are posted
    // to the UI thread.
    if (activity().getResources().getBoolean(R.bool.usingAppAccounts)) {
      activity().showAccountsForm();
      activity().runOnUiThread(() -> {
        ActionBar.setStatusBarBackground(Option.none());
        activity().drawerController.closeDrawers();
        activity().drawerController.lockDrawers();
      });
    }
  }

  /**
   * Do logout
   */
  @JsAPI(version = 1)
  public void logOut(JSONArray args) {
    // Logging out here only shows the account form; no other state is cleared in this method.
    showAuthForm(args);
  }

  /**
   * Opens url in an external application
   *
   * @param url - address of the page
   */
  @JsAPI(version = 1)
  public void openUrl(JSONArray url) throws JSONException {
    // A missing argument throws JSONException and an empty string does nothing. If no installed
    // app handles the URI, startActivity throws ActivityNotFoundException.
    String uri = url.getString(0);

    if (uri.length() > 0) {
      uri = Uri.parse(uri).toString();
      final Uri uriObject = Uri.parse(uri);
      final Intent intent = new Intent(Intent.ACTION_VIEW, uriObject);
      this.cordova.getActivity().startActivity(intent);
    }
  }

  /**
   * Send request to variables of some page
   *
   * @param extras:String that contains JSON string with format:
   *                               {from:"left|current",var:"neededVariable", callback:"callbackFunc"}
   */
  @JsAPI(version = 1)
  public void getVar(JSONArray extras) throws JSONException {
    // Requires both "var" and "callback"; nothing is sent or stored without a "from" key. A random
    // code ties the request to its reply: with var "userId" and code "aB3x9Q" the source runs
    // app.passVar('userId', 'aB3x9Q'). The code is then mapped to this web view and callback.
    // "left" asks the left drawer's web view, "current" asks the current page only when it is a
    // WebViewPage, and for any other "from" value nothing is sent but the mapping is still stored.
    JSONObject args = new JSONObject(extras.getString(0));
    if (
      args.has("var")
      &&
        args.has("callback")

      ) {
      String varid = generateUniqueVarCode();
      String sendData = String.format("app.passVar('%s', '%s')", args.getString("var"), varid);
      if (args.has("from")) {
        if (args.getString("from").equals("left")) {
          activity().drawerController.getLeft().cordovaWebView().sendJavascript(sendData);
        }
        else if (
          args.get("from").equals("current")
          ) {
          Fn.castSwitch(associatedNavigator().getCurrentPage(), Fn.castCase(WebViewPage.class, (webViewPage) -> webViewPage.getFragment().cordovaWebView().sendJavascript(sendData)));
        }
        activity().passVarController.getPassVarMap().put(varid, new PassVarController.VarMap(webView, args.getString("callback")));
      }
    }
  }

  /**
   * Generate random 6-char code
   */
  private static String generateUniqueVarCode() {
    // The alphabet is ALPHA plus its lowercase form, 72 characters in which the ten digits appear
    // twice, so each digit is drawn with probability 2/72 and each letter with 1/72.
    final String ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    final String CHARS = ALPHA + ALPHA.toLowerCase();
    Random rand = new Random();
    char[] varid = new char[6];
    for (int i = 0; i < 6; i++) {
      varid[i] = CHARS.charAt(rand.nextInt(CHARS.length()));
    }
    return new String(varid);
  }

  /**
   * open page in modal window
   */
  @JsAPI(version = 1)
  public void showModalDialog(JSONArray args) throws JSONException, MalformedURLException, URISyntaxException, UnsupportedEncodingException {
    // Forces "modal": true and reuses loadPageBlank. The argument must be a JSON object here,
    // because new JSONObject throws for a bare URL that loadPageBlank itself would accept.
    JSONObject obj = new JSONObject(args.getString(0));
    obj.put("modal", true);
    JSONArray arr = new JSONArray();
    arr.put(obj);
    loadPageBlank(arr);
  }

  @JsAPI(version = 1)
  public void closeModalDialog(JSONArray args) throws JSONException {
    // The layer holding the calling page is passed to removeSubsequentLayersAfterCurrent; when the
    // page or its layer cannot be found, nothing happens.
    Navigator navigator = associatedNavigator();
    Option<WebViewPage> page = associatedPage();
    Option<NavigationLayer> layer = page.flatMap(navigator::findPageLayer);
    Fn.ifSome(layer, navigator::removeSubsequentLayersAfterCurrent);
  }

  /**
   * remove page from navigator
   */
  @JsAPI(version = 1)
  public void closeController(JSONArray args) throws JSONException {
    // Moves the layer back one page from the calling page when that page is at or before the
    // layer's current index, e.g. pages [A,B,C] with C current and B calling switch to index 0. A
    // calling page after the current one changes nothing. This runs on the UI handler.
    JSONObject obj = new JSONObject(args.getString(0));
    final Option<WebViewPage> page = associatedPage();
    final Navigator navigator = associatedNavigator();
    Option<NavigationLayer> pageLayer = page.flatMap(navigator::findPageLayer);
    Fn.OptionMatcher2.optionSwitch(associatedPage(), pageLayer)
      .caseSome((webPage, layer) -> com.midavel.android.Utils.UI_HANDLER.post(() -> {
        int idx = layer.indexOf(webPage);
        if (idx <= layer.getCurrentPageIndex()) {
          layer.switchToPage(idx - 1);
        }
      }));
  }

  @JsAPI(version = 1)
  public void visibleToolBar(JSONArray args) throws JSONException {
    Fn.ifSome(
      associatedPage(),
      page -> {
        final boolean visible = Utils.yesOrTrue(args.optString(0));
        // This subscription has no take(1), so the visibility is also applied to toolbars emitted
        // later.
        page.toolbar().subscribe(t -> t.setVisibility(visible ? View.VISIBLE : View.GONE));
      }
    );
  }

  @JsAPI(version = 1)
  public void visibleNavigationBar(JSONArray args) throws JSONException {
    Fn.ifSome(
      associatedPage(),
      page -> {
        final boolean visible = Utils.yesOrTrue(args.optString(0));
        // Only the action bar current at subscription time is changed; GONE removes the container
        // from the layout instead of just hiding it.
        page.actionBar
          .take(1)
          .subscribeOn(AndroidSchedulers.mainThread())
          .subscribe(actionBar ->
            actionBar.getActionbarContainer().setVisibility(visible ? View.VISIBLE : View.GONE));
      }
    );
  }

  @JsAPI(version = 1)
  public void setCounters(JSONArray args) throws JSONException {
    final JSONObject params = new JSONObject(args.getString(0));
    // Each key is a badge code; a value that is not numeric counts as 0.
    for ( final String key : JsonUtils.iterateJson(params) ) {
      BadgeList.updateBadgeList(key, params.optInt(key, 0));
    }
  }

  @JsAPI(version = 1)
  public void setBadge(final JSONArray args) throws JSONException {
    final int badgeCount = args.optInt(0, 0);
    // Sets the launcher icon badge through ShortcutBadger; a missing argument sets 0.
    ShortcutBadger.applyCount(activity(), badgeCount);
  }

  @JsAPI(version = 1)
  public void refreshPanelPage(final JSONArray args) throws JSONException {
    // Only the page name "notifications" emits a refresh; other names are ignored.
    if (JsonUtils.optString(new JSONObject(args.getString(0)), "page").is("notifications"::equals)) {
      onNotificationPageRefresh.onNext(null);
    }
  }

  @JsAPI(version = 1)
  public void setPanelPages(final JSONArray args) throws JSONException {
    final JSONObject params = new JSONObject(args.getString(0));
    // An empty URL is ignored; otherwise the resolved URL goes into the replaying subject, so
    // current and future subscribers both receive it.
    Fn.ifSome(JsonUtils.optString(params, "notifications_page")
      .filter(Not.not(String::isEmpty))
      .map(UrlRecognizer::getFinalURL), onNotificationPageUrlSet::onNext);
  }

  @JsAPI(version = 1)
  public void getToken(JSONArray args) throws JSONException {
    JSONObject param = new JSONObject(args.getString(0));
    // Reads "token" from default shared preferences. The callback value is inserted unquoted and
    // the token double-quoted, e.g. callback 12 gives window.app.CallBackExecute(12,"<token>").
    // Without a stored token no callback runs.
    String token = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity())
      .getString("token", null);
    if (param.has("callback")) {
      if (token != null) {
        String func = String.format("window.app.CallBackExecute(%s,\"%s\");", param.get("callback").toString(), token);
        webView.sendJavascript(func);
      }
    }
  }

  @TargetApi(9)
  @JsAPI(version = 1)
  @SuppressLint("NewApi")
  public void BasicAuth(JSONArray args) throws JSONException {
    // Callback names come from the keys "success" and "failture", and an empty string counts as
    // absent. Each renewal response picks failure unless its status is Success, and runs the
    // chosen callback on the calling fragment with the response JSON on the main thread, only when
    // both the callback and the fragment exist.
    JSONObject param = new JSONObject(args.getString(0));
    Option<String> success = JsonUtils.optString(param, "success").filter(Not.not(String::isEmpty));
    Option<String> failure = JsonUtils.optString(param, "failture").filter(Not.not(String::isEmpty));

    Authorization.renew.observeOn(AndroidSchedulers.mainThread())
      .subscribe(RxUtils.onNextSubscriber(response -> {
        final Option<String> option = (response.responseStatus != RequestState.Success) ? failure : success;
        option.applicate(associatedFragment().map(fragment -> Fn.toCallable(callback -> {
          fragment.executeCallback(callback, response.responseJson.toString());

        })));
      }));
  }

  @JsAPI(version = 3)
  public void flipScreen(JSONArray args) {
  }

  @JsAPI(version = 1)
  public void showLoadingScreen(JSONArray args) {
    // Both loading-screen calls act on the calling fragment only and ignore their arguments.
    doWithFragment(WebViewFragment::showProgress);
  }

  @JsAPI(version = 1)
  public void hideLoadingScreen(JSONArray args) {
    doWithFragment(WebViewFragment::hideProgress);
  }

  @JsAPI(version = 1)
  public void loadMenu(JSONArray args) throws JSONException {
  }

  @JsAPI(version = 3)
  public void showPopupLoader(JSONArray args) throws JSONException {
    // A missing argument or the text "empty" in any case is treated as "{}", so the loader shows
    // with an empty message.
    final String rawParams = args.optString(0, "{}");
    final JSONObject params = new JSONObject(
      rawParams.equalsIgnoreCase("empty") ? "{}" : rawParams
    );
    final String loadingMessage = params.optString("text", "");
    Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome(fragment -> fragment.showPopupLoader(loadingMessage));
  }

  @JsAPI(version = 3)
  public void hidePopupLoader(JSONArray args) throws JSONException {
    Fn.OptionMatcher.optionSwitch(associatedFragment()).caseSome(WebViewFragment::hidePopupLoader);
  }

  /**
   * Open barcode scanner
   *
   * @param args    Callback
   */
  @JsAPI(version = 6)
  public void openBarCodeScanner(JSONArray args) throws JSONException {
    // Both static fields are cleared first, so a call without "callback" starts no scanner and
    // leaves no earlier target behind. The result returns to the activity under request code
    // 49374.
    barCodeCallback = null;
    barcodeWebview = null;
    JSONObject obj = new JSONObject(args.getString(0));

    final String callback = obj.optString("callback", null);
    if (callback != null) {
      final AppActivity activity = activity();
      barCodeCallback = callback;
      barcodeWebview = (WebView) webView.getView();
      final Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
      activity.startActivityForResult(intent, 49374);
    }
  }

  @JsAPI(version = 5)
  public void showDatePicker(JSONArray args) throws JSONException, ParseException, UnsupportedEncodingException, MalformedURLException {
    for ( WebViewFragment fragment : associatedFragment() ) {
      JSONObject params = new JSONObject(args.getString(0));

      // One DatePicker per fragment is created lazily and reused; it is reinitialized from the
      // params on every call.
      DatePicker datePicker = fragment.getDatePicker();
      if (datePicker == null) {
        datePicker = new DatePicker(this.activity());
        fragment.setDatePicker(datePicker);
      }
      datePicker.initialize(params);

      final String callback = params.getString("callback");
      // Cancels any earlier pending result, so only the newest request's callback can fire, and
      // take(1) limits it to one value. The callback is inserted unquoted and the value in single
      // quotes, e.g. window.app.CallBackExecute(7,'<value>').
      if (datePickerSub != null) {
        datePickerSub.unsubscribe();
      }

      datePickerSub = datePicker.onDateSet().take(1).subscribe(value -> {
        String jsForCallback = String.format("window.app.CallBackExecute(%s,'%s');", callback, value);
        webView.sendJavascript(jsForCallback);
      });

      datePicker.show();
    }
  }

  /**
   * Hide date picker
   */
  @JsAPI(version = 5)
  public void hideDatePicker(JSONArray args) throws JSONException,
    ParseException, UnsupportedEncodingException, MalformedURLException {
    // Dropping the subscription first means a date set after hiding no longer reaches JavaScript.
    if (datePickerSub != null) {
      datePickerSub.unsubscribe();
      datePickerSub = null;
    }
    doWithFragment(fragment -> fragment.getDatePicker().hide());
  }

  @JsAPI(version = 7)
  @SuppressWarnings("ConstantConditions")
  public void showSelectPicker(JSONArray args) throws JSONException {
    final JSONObject data = new JSONObject(args.getString(0));
    // "values" must be an array. "default_value" may be an array or a single string, e.g. "b"
    // becomes ["b"], and when it is absent the selection starts empty. "multiselect" enables
    // multiple choice only when it equals "yes" in any case.
    final String[] values = com.midavel.android.Utils.jsonArrayToNative(String.class, data.getJSONArray("values"));
    String[] selectedValues;
    try {
      selectedValues = com.midavel.android.Utils.jsonArrayToNative(String.class, data.getJSONArray("default_value"));
    } catch (JSONException e) {
      selectedValues = new String[0];
      String value = data.optString("default_value", null);
      if (value != null) {
        selectedValues = ArrayUtils.add(selectedValues, value);
      }
    }

    final boolean allowMultiselect = data.optString("multiselect").equalsIgnoreCase("yes");
    final String callback = data.getString("callback");
    // new Handler() binds to the looper of the thread making this call. The chosen values are
    // folded into a JSONArray and sent to the calling fragment as {"values":[...]}.
    activity().jsSelectPickerController.show(
      allowMultiselect, values, selectedValues, new Handler(),
      new Fn.VoidUnary<String[]>() {
        @Override
        public void apply(String[] value) {
          final JSONArray selectedValues = Fn.fold(
            value,
            new JSONArray(),
            new Fn.Folder<JSONArray, String>() {
              @Override
              public JSONArray apply(JSONArray acc, String x) {
                return acc.put(x);
              }
            }
          );

          try {
            final JSONObject data = new JSONObject().put("values", selectedValues);
            for ( WebViewFragment fragment : associatedFragment() ) {
              fragment.executeCallback(callback, data.toString());
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    );
  }

  @JsAPI(version = 7)
  public void hideSelectPicker(JSONArray args) {
    // Hides the activity-wide select picker regardless of which page opened it.
    activity().jsSelectPickerController.hide();
  }

  /**
   * Opens post form for sending messages.
   *
   * @param args Hash
   */
  @JsAPI(version = 12)
  public void showPostForm(JSONArray args) throws JSONException {
    // The whole argument is handed to the form as its initial data. On submit or cancel, the
    // numeric "callback" inside "okButton" or "cancelButton" is called with the form's response;
    // when that callback is absent, nothing reaches JavaScript. The form is pushed as a page on
    // the caller's navigator.
    final JSONObject data = new JSONObject(args.getString(0));

    PostingForm postingForm = new PostingForm();
    postingForm.initContext(activity(), this.associatedNavigator().getLevel());
    Bundle bundle = new Bundle();
    bundle.putString("initial-data", data.toString());
    postingForm.setArguments(bundle);

    postingForm.setOnSubmitListener((respData) -> {
      Fn.ifSome(
        JsonUtils.optJson(data, "okButton").flatMap(JsonUtils.optInt("callback")),
        callbackId -> WebUtils.executeBxCallback(webView, "app", callbackId, new Object[]{ respData }));
    });

    postingForm.setOnCancelListener((respData) -> {
      Fn.ifSome(
        JsonUtils.optJson(data, "cancelButton").flatMap(JsonUtils.optInt("callback")),
        callbackId -> WebUtils.executeBxCallback(webView, "app", callbackId, new Object[]{ respData }));
    });

    this.associatedNavigator().addPage(postingForm.asPage());
  }

  @JsAPI(version = 20)
  public void sendDataToForm(JSONArray args) throws JSONException {
    final JSONObject data = new JSONObject(args.getString(0));
    // Forwarded as-is to current subscribers of onSendDataToForm; with none subscribed the data is
    // dropped.
    onSendDataToForm.onNext(data);
  }

  @JsAPI(version = 19)
  @SuppressLint("MissingPermission")
  public void callVibration(JSONArray args) {
    final AppActivity activity = activity();
    final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    // Fixed 10 ms pulse; the arguments are ignored.
    vibrator.vibrate(10);
  }

  @JsAPI(version = 18)
  public void copyToClipboard(JSONArray args) throws JSONException {
    final JSONObject params = new JSONObject(args.getString(0));
    final String text = params.optString("text", "");
    if ( !text.isEmpty() ) {
      final AppActivity activity = activity();
      final ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      // The text serves as both the clip label and its content; empty or missing text leaves the
      // clipboard unchanged.
      clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
  }

  @JsAPI(version = 13)
  public void startSendService(final JSONArray args) throws JSONException {
    final Context context = cordova.getActivity().getApplicationContext();
    final JSONObject params = new JSONObject(args.getString(0));

    // The default period is 3 hours, i.e. 10,800,000 ms.
    final long period = params.optLong("period", TimeUnit.MILLISECONDS.convert(3, TimeUnit.HOURS));
    final String url = params.optString("url", "");
    final String data = params.optString("data", "");

    // Turns a flat JSON string into a query string by dropping its first and last characters,
    // removing double quotes and mapping ":" to "=", "," to "&" and removing spaces: {"lat":"1.5",
    // "lon":"2"} becomes lat=1.5&lon=2. Input shorter than 2 characters gives "".
    String formattedData = data.length() < 2 ? "" : data.substring(1, data.length() - 1).replace("\"", "");

    formattedData = formattedData.replace(":", "=");
    formattedData = formattedData.replace(",", "&");
    formattedData = formattedData.replace(" ", "");

    final Intent alarmIntent = new Intent(context, SendPeriodicDataService.class);
    alarmIntent.putExtra("url", url);
    alarmIntent.putExtra("data", formattedData);

    final int cancelFlag = 0;
    final PendingIntent pendingIntent =
      PendingIntent.getService(context, cancelFlag, alarmIntent, cancelFlag);

    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The matching alarm is cancelled before the new one is set, so repeated starts keep a single
    // schedule; the first run is due immediately.
    alarmManager.cancel(pendingIntent);
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), period, pendingIntent);
  }

  @JsAPI(version = 13)
  public void stopSendService(final JSONArray args) throws JSONException {
    final Context context = cordova.getActivity().getApplicationContext();
    // Intent equality ignores extras, so this intent with the same component, request code 0 and
    // flags 0 matches the one scheduled by startSendService.
    final Intent alarmIntent = new Intent(context, SendPeriodicDataService.class);

    final int cancelFlag = 0;
    final PendingIntent pendingIntent =
      PendingIntent.getService(context, cancelFlag, alarmIntent, cancelFlag);

    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
    Log.i("SendPeriodicDataService", "STOP service for sending gps");
  }

  private Option<WebViewPage> associatedPage() {
    final AppActivity activity = activity();
    // Finds the page whose web view is this plugin's web view; it is none when that web view is
    // not on the navigator stack.
    return activity.getNavigatorStack().findWebPage(webView);
  }

  private Navigator associatedNavigator() {
    final AppActivity activity = activity();
    final WebViewPage webPage = associatedPage().getOrNull();
    // Falls back to the "LEVEL_ONE_DEFAULT" navigator when no owning navigator is found; when
    // there is no page, null is passed to findNavigator.
    return activity.getNavigatorStack().findNavigator(webPage).getOrElse(activity.getNavigator("LEVEL_ONE_DEFAULT"));
  }

  private Option<WebViewFragment> associatedFragment() {
    // Present only when the plugin's view is the app's own WebView type; the fragment comes from
    // that view's getParentFragment.
    return Fn.tryCast(webView.getView(), WebView.class).map(WebView::getParentFragment);
  }

  private AppActivity activity() {
    // Casts the Cordova activity, so a host activity that is not an AppActivity fails here with
    // ClassCastException.
    return ((AppActivity) cordova.getActivity());
  }
}
