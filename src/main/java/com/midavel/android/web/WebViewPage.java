package com.midavel.android.web;

import android.content.Context;

import com.midavel.android.navigation.Page;

/**
 * A page whose content is a Cordova web view.
 */
public class WebViewPage extends Page {

    public WebViewPage(Context context, WebViewFragment fragment, String navigatorLevel) {
        super(context, fragment, navigatorLevel);
    }

    @Override
    public WebViewFragment getFragment() {
        // Holds because the constructor takes only a WebViewFragment.
        return (WebViewFragment) super.getFragment();
    }

    // a reload put off while the page was not shown runs now
    @Override
    public void onOpenPage() {
        final WebViewFragment fragment = getFragment();
        // Does nothing while the fragment or its web view does not exist yet.
        if (fragment != null && fragment.webView() != null)
            fragment.webView().onActive();
    }
}
