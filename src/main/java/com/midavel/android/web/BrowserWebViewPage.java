package com.midavel.android.web;

import android.content.Context;

import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;

/**
 * A page whose content is a plain browser web view (marketplace applications).
 */
public class BrowserWebViewPage<T extends BrowserWebViewFragment> extends Page {

    public BrowserWebViewPage(Context context, T fragment) {
        // Opened at the current navigator level.
        super(context, fragment, NavigatorStack.LEVEL_CURRENT);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getFragment() {
        // The cast holds for the fragment given to the constructor, which is a T.
        return (T) super.getFragment();
    }
}
