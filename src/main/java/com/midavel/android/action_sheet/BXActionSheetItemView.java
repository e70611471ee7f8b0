/*
 * Builds one row in code. All sizes are multiples of a one-dp pixel value, and an icon view is
 * added before the title only when an icon is given.
 */
package com.midavel.android.action_sheet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row of an action sheet: an optional icon and the title.
 */
public class BXActionSheetItemView extends LinearLayout {
    private final TextView textView;

    public BXActionSheetItemView(Context context, Drawable icon) {
        super(context);
        // The pixels in one dp, cut to an int: at density 3 this gives a 144 px minimum height,
        // while at density 1.5 it cuts to 1 and every size shrinks to its dp count in pixels.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(48 * dp);
        setPadding(16 * dp, 0, 16 * dp, 0);
        setClickable(true);
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            LayoutParams params = new LayoutParams(32 * dp, 32 * dp);
            params.rightMargin = 16 * dp;
            addView(iconView, params);
        }
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(0xFF333333);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The title can be changed after construction, but the icon cannot.
     */
    public void setText(String text) {
        textView.setText(text);
    }
}
