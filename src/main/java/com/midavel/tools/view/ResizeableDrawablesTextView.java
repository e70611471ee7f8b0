package com.midavel.tools.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.midavel.tools.misc.Colors;

import java.util.Map;

/**
 * A text view whose left and right drawables are sized after the text.
 */
public class ResizeableDrawablesTextView extends AppCompatTextView {

    public static final String LEFT_DRAWABLE = "left_drawable";
    public static final String RIGHT_DRAWABLE = "right_drawable";

    public ResizeableDrawablesTextView(Context context) {
        super(context);
    }

    public ResizeableDrawablesTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the text colour and the background colour where given (an empty or invalid colour
     * keeps the current one), and the drawables under "left_drawable" and "right_drawable".
     * Each drawable is the text size times its multiplier high; a template one takes the text
     * colour.
     */
    public void applyStyle(Map<String, CompoundDrawableStyle> drawables, String color, String backgroundColor) {
        // The current colour is the fallback, so an empty or invalid string leaves it unchanged.
        setTextColor(Colors.intColor(color, getCurrentTextColor()));
        // 0 is the fallback and means "leave as is", so a fully transparent "#00000000" is ignored
        // too.
        final int background = Colors.intColor(backgroundColor, 0);
        if (background != 0) {
            setBackgroundColor(background);
        }
        // A null map keeps the current drawables. A map lacking a key clears that side.
        if (drawables != null) {
            setCompoundDrawables(sized(drawables.get(LEFT_DRAWABLE)), null, sized(drawables.get(RIGHT_DRAWABLE)), null);
        }
    }

    private Drawable sized(CompoundDrawableStyle style) {
        if (style == null || style.drawable == null) return null;
        // mutate keeps the bounds and filter set below from reaching other drawables that share
        // this one's state.
        final Drawable drawable = style.drawable.mutate();
        final int height = (int) (getTextSize() * (style.sizeMultiplier > 0 ? style.sizeMultiplier : 1));
        final int intrinsicWidth = drawable.getIntrinsicWidth();
        final int intrinsicHeight = drawable.getIntrinsicHeight();
        // Keeps the aspect ratio. For example, 40px text times 1.5 gives a height of 60, and a
        // 100x50 image then gets width 60*100/50 = 120. Without an intrinsic size the drawable is
        // square.
        final int width = intrinsicWidth > 0 && intrinsicHeight > 0 ? height * intrinsicWidth / intrinsicHeight : height;
        drawable.setBounds(0, 0, width, height);
        if (style.templateRender) {
            // SRC_ATOP colours only the drawable's opaque pixels, so the shape stays. The colour
            // is the one just set by applyStyle.
            drawable.setColorFilter(getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }
}
