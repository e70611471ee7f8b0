package com.midavel.tools.misc;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

public class Colors {

    /**
     * The colour the string names (#RRGGBB, #AARRGGBB or a colour name), or the default when it
     * is empty or not a colour.
     */
    public static int intColor(String color, int defaultColor) {
        // Null and "" both fall back here, since parseColor throws on them.
        if (TextUtils.isEmpty(color)) return defaultColor;
        try {
            // Surrounding spaces are dropped first, so " #FF0000 " still parses as red.
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    /**
     * The normal colour, and the pressed colour while pressed or selected.
     */
    public static Drawable createStatesDrawable(int normalColor, int pressedColor) {
        final StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so it must stay last.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }
}
