package com.midavel.tools.view;

import android.graphics.drawable.Drawable;

/**
 * A drawable beside a text: its size relative to the text size, and whether it is a template
 * image tinted in the text colour.
 */
public class CompoundDrawableStyle {

    public final Drawable drawable;
    /**
     * A value of 0 or below counts as 1, making the drawable as high as the text.
     */
    public final double sizeMultiplier;
    public final boolean templateRender;

    public CompoundDrawableStyle(Drawable drawable, double sizeMultiplier, boolean templateRender) {
        this.drawable = drawable;
        this.sizeMultiplier = sizeMultiplier;
        this.templateRender = templateRender;
    }
}
