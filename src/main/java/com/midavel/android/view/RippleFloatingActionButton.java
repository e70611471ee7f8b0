package com.midavel.android.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * The floating action button of a stack page; a touch shows a light ripple over its colour.
 */
public class RippleFloatingActionButton extends FloatingActionButton {

    /**
     * White at alpha 0x40, about a quarter opaque.
     */
    private static final int RIPPLE_COLOR = 0x40FFFFFF;

    public RippleFloatingActionButton(Context context) {
        super(context);
        // Set after super, so it overrides any ripple colour given in XML.
        setRippleColor(RIPPLE_COLOR);
    }

    public RippleFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRippleColor(RIPPLE_COLOR);
    }
}
