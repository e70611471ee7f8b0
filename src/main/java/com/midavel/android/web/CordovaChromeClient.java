/*
 * A Cordova chrome client for a WebViewFragment that shows HTML fullscreen video in the activity's
 * fullscreen container. It marks the fragment loaded when the page logs a marker message, and
 * feeds load progress to a ProgressBar that it also returns as the video loading view. While a
 * custom view is shown, the client is registered as the activity's key interceptor so Back closes
 * the video. onHideCustomView unregisters it and notifies WebView. destroy() drops every reference
 * it holds.
 */
package com.midavel.android.web;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.widget.ProgressBar;

import com.midavel.android.AppActivity;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CordovaChromeClient extends SystemWebChromeClient implements AppActivity.KeyInterceptor {
    /**
     * Created on AppActivity.instance rather than on the fragment's activity. It also receives
     * page progress.
     */
    private ProgressBar videoLoadingProgressBar;
    private WebViewFragment mWebFragment;
    /**
     * Held only while a fullscreen view is shown, and cleared after it is called once.
     */
    private WebChromeClient.CustomViewCallback fullscreenClosedCallback;

    @Override
    public boolean interceptKey(int keyCode, KeyEvent event) {
        // When the fragment is detached there is no activity, so the key is not consumed.
        AppActivity activity = (AppActivity)mWebFragment.getActivity();
        if (activity == null) {
            return false;
        }

        // Only the release of Back closes the video. Its press and every other key return false
        // and fall through to the activity.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onHideCustomView();
                return true;
            }
        }

        return false;
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        if (message != null && message.equalsIgnoreCase("bxdata://success")) {
            mWebFragment.isLoadSuccess = true;
        }

        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    public CordovaChromeClient(SystemWebViewEngine engine, WebViewFragment webFragment) {
        super(engine);

        this.mWebFragment = webFragment;
        videoLoadingProgressBar = new ProgressBar(AppActivity.instance);
    }

    public void destroy() {
        videoLoadingProgressBar = null;
        mWebFragment = null;
        fullscreenClosedCallback = null;
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        // Load progress goes to the private bar, not to the fragment's own progress view.
        videoLoadingProgressBar.setProgress(newProgress);
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                         long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

        super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota, quotaUpdater);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation is ignored, so both overloads share one path.
        onShowCustomView(view, callback);
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
        AppActivity activity = (AppActivity) mWebFragment.getActivity();
        if (activity != null) {
            // The WebView's view is added to the activity's container. The callback is kept and
            // Back is intercepted. Without an activity nothing is shown and the callback is not
            // stored.
            ViewGroup fullScreenView = activity.getFullscreenVideo();
            fullScreenView.setVisibility(View.VISIBLE);
            fullScreenView.addView(view);

            this.fullscreenClosedCallback = callback;
            activity.registerKeyEventInterceptor(this);
        }
    }


    public void onHideCustomView() {
        AppActivity activity = (AppActivity) mWebFragment.getActivity();

        if (activity != null) {
            // The interceptor is removed first so Back returns to normal handling.
            activity.unregisterKeyEventInterceptor(this);
            ViewGroup fullScreenView = activity.getFullscreenVideo();
            fullScreenView.removeAllViews();
            fullScreenView.setVisibility(View.GONE);
        }

        // The callback runs even without an activity, so WebView can leave fullscreen. The null
        // check makes repeated hide calls harmless.
        if (fullscreenClosedCallback != null) {
            fullscreenClosedCallback.onCustomViewHidden();
            fullscreenClosedCallback = null;
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return videoLoadingProgressBar;
    }
}
