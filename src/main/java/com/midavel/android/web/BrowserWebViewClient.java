package com.midavel.android.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Client of the marketplace browser: web links load in place, other schemes (tel:, mailto:...)
 * go to the app that handles them; progress and the pull spinner follow the loading.
 */
public class BrowserWebViewClient extends android.webkit.WebViewClient {
    private final BrowserWebViewFragment fragment;

    public BrowserWebViewClient(BrowserWebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
        final String scheme = Uri.parse(url).getScheme();
        // false lets the web view load http and https itself.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            return false;
        try {
            // Sends a tel: link, for example, to the dialer. With no app for the scheme the
            // exception is caught and the link is dropped.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always true here, so the web view never tries to load a non-web scheme.
        return true;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // During pull-to-refresh the spinner is already showing, so no progress bar is added.
        if (fragment.refresherView == null || !fragment.refresherView.isRefreshing())
            fragment.showProgress();
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);
        // Both indicators are hidden, whichever one was shown.
        fragment.hideProgress();
        if (fragment.refresherView != null)
            fragment.refresherView.setRefreshing(false);
    }
}
