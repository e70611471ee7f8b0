package com.midavel.tools.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.midavel.tools.misc.Colors;

import java.util.Map;

/**
 * A counter badge: the text on a rounded background.
 */
public class StyleableCounter extends ResizeableDrawablesTextView {

    /**
     * Red is used until setDefaultBackgroundColor is called.
     */
    private int defaultBackgroundColor = Color.RED;

    public StyleableCounter(Context context) {
        super(context);
    }

    public StyleableCounter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
    }

    /**
     * The background takes the given colour, or the default one when none or an invalid one is
     * given.
     */
    @Override
    public void applyStyle(Map<String, CompoundDrawableStyle> drawables, String color, String backgroundColor) {
        // null stops the parent from setting a plain colour, since the background is replaced just
        // below.
        super.applyStyle(drawables, color, null);
        final GradientDrawable background = new GradientDrawable();
        // A radius far above any badge height makes the ends fully round: a pill, or a circle for
        // a square badge.
        background.setCornerRadius(1000);
        background.setColor(Colors.intColor(backgroundColor, defaultBackgroundColor));
        setBackground(background);
    }
}
