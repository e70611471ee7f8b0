/*
 * Receives a loaded page's HTML from JavaScript and decides what the hosting fragment shows next.
 * The URL is read on the main thread and the rest runs on an IO thread. In online or mixed launch
 * mode with a network, a page whose body reports a failed authorization shows progress, renews
 * authorization and then reloads or shows an unreachable page. Other pages, and every other mode,
 * just hide the progress indicators. Every view change is posted back to the UI thread.
 */
package com.midavel.android.classes;

import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.auth.Authorization;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.plugin.RequestState;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.midavel.tools.fabric.FabricUtils;

import org.apache.cordova.CordovaWebView;
import org.jsoup.Jsoup;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JSPageContent {
    private final WebViewFragment webViewFragment;
    private final AppActivity activity;

    /**
     * Holds the URL of the previous processPage call. It starts empty, so the first URL always
     * differs from it.
     */
    private String lastParsedUrl = "";

    public JSPageContent(@NonNull WebViewFragment webViewFragment, @NonNull AppActivity activity) {
        this.webViewFragment = webViewFragment;
        this.activity = activity;
    }

    @JavascriptInterface
    public void parse(String html) {
        // getUrl is read on the main thread as the WebView requires; the page is then processed on
        // an IO thread, and null URLs (or a web view already gone) are dropped.
        Observable.fromCallable(() -> webViewFragment.webView() != null ? webViewFragment.webView().getUrl() : null)
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(url -> url != null)
                .observeOn(Schedulers.io())
                .subscribe(FabricUtils.fabricSubscriber(url -> processPage(url, html)));
    }

    private void processPage(String url, String html) {
        // An empty URL can arrive when the web view returns "", since parse filters out only null.
        if (url == null || url.isEmpty())
            throw new IllegalStateException(String.format("url is either null or empty (initial url: %s)", webViewFragment.getInitialUrl()));

        OfflineManager offlineManager = activity.getOfflineManager();
        OfflineManager.LaunchMode launchMode = offlineManager.getLaunchMode();

        // The page-handling branch needs both an online or mixed launch mode and an available
        // network. Offline mode, or no network, falls to the else branch, which only hides
        // indicators.
        if ((launchMode == OfflineManager.LaunchMode.ONLINE || launchMode == OfflineManager.LaunchMode.MIXED)
                && NetUtils.isNetworkAvailable(activity)) {

            if (!NetUtils.isNetworkAvailable(activity) && !isOfflineMessagePage(url))
                Utils.UI_HANDLER.post(this::loadOfflineMessagePage);
            else if (url.equals("about:blank"))
                ; // blank page: nothing to handle
            else {
                // "about:blank" has already been skipped above, so only real page URLs reach this
                // point.
                boolean newPage = !url.equals(lastParsedUrl);

                if (isPageAuthorizationExpired(html)) {
                    // The spinner stays up while renewal runs and is cleared only by whatever the
                    // reload or error page does next.
                    Utils.UI_HANDLER.post(this::showLoadingProgress);

                    Authorization.renew
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(FabricUtils.fabricSubscriber(response -> {
                                // Success reloads the page. StatusFail, NotPortal and NoConnection
                                // load the unreachable page. Any other status leaves the view
                                // unchanged.
                                if (response.responseStatus == RequestState.Success)
                                    reloadCurrentPage();
                                else if (response.responseStatus == RequestState.StatusFail ||
                                        response.responseStatus == RequestState.NotPortal ||
                                        response.responseStatus == RequestState.NoConnection)
                                    loadUnreachableMessagePage();
                            }));
                } else {
                    // Posting to UI_HANDLER moves these view calls off the IO thread that
                    // processPage runs on.
                    Utils.UI_HANDLER.post(this::hideLoadingProgress);
                    Utils.UI_HANDLER.post(this::hideSwipeRefreshProgress);
                }
            }
        } else {
            Utils.UI_HANDLER.post(this::hideLoadingProgress);
            Utils.UI_HANDLER.post(this::hideSwipeRefreshProgress);
        }

        // Recorded for every call that gets this far, including blank, offline and non-online
        // cases.
        lastParsedUrl = url;
    }

    private boolean isOfflineMessagePage(String url) {
        // The final URL is compared without regard to case, so a redirected or differently cased
        // form of the offline asset still counts.
        return UrlRecognizer.getFinalURL(url).equalsIgnoreCase("file:///android_asset/www/offline.html");
    }

    private boolean isPageAuthorizationExpired(String html) {
        // Only the body's visible text, extracted by Jsoup, is passed to
        // Authorization.parseResponse. A StatusFail result is treated as expired authorization.
        return Authorization.parseResponse(Jsoup.parse(html).body().text()).responseStatus == RequestState.StatusFail;
    }

    private void loadOfflineMessagePage() {
        webViewFragment.cordovaWebView().loadUrl("file:///android_asset/www/offline.html");
    }

    private void loadUnreachableMessagePage() {
        CordovaWebView webView = webViewFragment.cordovaWebView();

        if (webView != null)
            webView.loadUrl("file:///android_asset/www/unreach.html");
    }

    private void reloadCurrentPage() {
        WebView webView = webViewFragment.webView();

        if (webView != null)
            webView.reload();
    }

    private void showLoadingProgress() {
        webViewFragment.showProgress();
    }

    private void hideLoadingProgress() {
        webViewFragment.hideProgress();
    }

    private void hideSwipeRefreshProgress() {
        // The call is skipped when the fragment returns no pull layout.
        if(webViewFragment.getPull() != null) {
            webViewFragment.getPull().setRefreshing(false);
        }
    }
}
