package com.midavel.tools.buttons;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

public class ButtonUtils {

    /**
     * A ripple of the given colour over nothing, bounded by a white mask.
     */
    public static Drawable createRippleDrawable(int color) {
        // RippleDrawable needs API 21. With null content nothing is drawn at rest; the white mask
        // only bounds the ripple and is never shown.
        return new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(Color.WHITE));
    }
}
