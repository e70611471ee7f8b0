/*
 * Provides a progress bar whose spinning and filling drawings are both tinted with one colour
 * through setColor.
 */
package com.midavel.tools.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The app's loading indicator, in one colour.
 */
public class BitrixProgressBar extends ProgressBar {

    public BitrixProgressBar(Context context) {
        super(context);
    }

    public BitrixProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        // One tint list serves both modes, so the bar looks the same spinning or filling.
        final ColorStateList tint = ColorStateList.valueOf(color);
        setIndeterminateTintList(tint);
        setProgressTintList(tint);
    }
}
