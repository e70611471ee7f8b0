/*
 * A fragment hosting a plain WebView, with the webView, refresherView and progressBar fields
 * coming from BaseWebViewFragment. It configures the WebView with JavaScript, storage, geolocation
 * and a JavaScript bridge, and wires pull-to-refresh and progress colours from the app config. It
 * then loads the URL passed in its arguments, and blanks the page when destroyed.
 */
package com.midavel.android.web;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.classes.JSMarketplace;

public class BrowserWebViewFragment extends BaseWebViewFragment<android.webkit.WebView> {

    /**
     * Argument key for the start URL. A missing or empty value means nothing is loaded.
     */
    public static final String EXTRA_PAGE_URL = "pageUrl";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_webview_fragment, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        webView = view.findViewById(R.id.webview);
        webView.setWebViewClient(new BrowserWebViewClient(this));
        // The chrome client casts this context to Activity, so the fragment must be attached to an
        // activity here.
        webView.setWebChromeClient(new BrowserWebChromeClient(getContext()));
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes a JSMarketplace object to page scripts under the global name BXMobileAppContext.
        webView.addJavascriptInterface(new JSMarketplace(), "BXMobileAppContext");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.getSettings().setOffscreenPreRaster(true);
        }

        refresherView = view.findViewById(R.id.refresh);

        refresherView.setEnabled(true);
        refresherView.setView(webView);

        progressBar = view.findViewById(R.id.progress);
        if (progressBar != null) {
            // The progress colour is applied only when a host AppActivity exists, and is set on
            // the UI thread.
            final AppActivity activity = (AppActivity) getActivity();
            if (activity != null) {
                final int progressBarColor = activity.getAppConfig().controllerSettings.progressBarColor;
                activity.runOnUiThread(() -> progressBar.setColor(progressBarColor));
            }
        }

        getActivity().runOnUiThread(() -> {
            // arrowColor is a comma-separated list, and each entry becomes one colour of the
            // refresh spinner. For example, two entries give a two-colour spinner. The host must
            // be an AppActivity.
            String[] colorsStr = ((AppActivity) getActivity()).getAppConfig().pullDown.arrowColor.split(",");
            int[] colors = new int[colorsStr.length];

            for (int i = 0; i < colors.length; ++i) {
                colors[i] = parseArrowColor(colorsStr[i]);
            }
            refresherView.setColorSchemeColors(colors);
        });

        // Pulling down reloads whatever page is currently shown.
        refresherView.setOnRefreshListener(() -> webView.reload());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.getSettings().setOffscreenPreRaster(true);
        }

        Bundle arguments = getArguments();

        // No arguments or no key yields an empty string, which skips loading.
        String url = arguments != null? arguments.getString(EXTRA_PAGE_URL, "") : "";
        if(!url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread, so runOnUiThread executes the lambda immediately,
        // before webView is cleared below.
        getActivity().runOnUiThread(() -> {
            // From JELLY_BEAN_MR2 the page is replaced with about:blank, while older versions use
            // clearView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.loadUrl("about:blank");
            } else {
                webView.clearView();
            }
        });
        webView = null;

        super.onDestroy();
    }
}
