package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/** The activity's drawer layout (R.id.drawer_layout) holding the page layers and the left/right menu pages. */
public class DrawerLayoutWebView extends DrawerLayout {

    public DrawerLayoutWebView(Context context) {
        super(context);
    }

    /**
     * Used when the layout is inflated from XML; attrs carry the attributes of the layout file.
     */
    public DrawerLayoutWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayoutWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
