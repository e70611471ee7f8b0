package com.midavel.android.web;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.midavel.android.classes.SwipeRefreshWebView;
import com.midavel.android.navigation.BXFragment;
import com.midavel.tools.view.BitrixProgressBar;

/**
 * Page content showing one web view, with its progress bar and pull-to-refresh container.
 */
public class BaseWebViewFragment<W extends android.webkit.WebView> extends BXFragment {
    protected W webView;
    protected BitrixProgressBar progressBar;
    protected SwipeRefreshWebView refresherView;

    // set once the page reported a successful load, so it needs no check of its content
    boolean isLoadSuccess;

    public W webView() {
        return webView;
    }

    /** A pull-arrow colour of the app config: hex digits without a leading hash take one. */
    static int parseArrowColor(String color) {
        // "FF0000" becomes "#FF0000", and " 80ff0000 " becomes "#80ff0000". parseColor throws
        // IllegalArgumentException for text it cannot read.
        return Color.parseColor(color.trim().replaceFirst("^([0-9a-fA-F]{6,8})$", "#$1"));
    }

    public void showProgress() {
        setProgressVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        setProgressVisibility(View.GONE);
    }

    private void setProgressVisibility(int visibility) {
        // The activity is null when the fragment is detached; then nothing changes.
        final Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(() -> {
                // Read when the runnable runs; it is null until the view is built.
                if (progressBar != null)
                    progressBar.setVisibility(visibility);
            });
    }
}
