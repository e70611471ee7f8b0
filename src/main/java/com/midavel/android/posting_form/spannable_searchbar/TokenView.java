/*
 * Builds a horizontal bubble in code: a square avatar image, hidden until a bitmap is set,
 * followed by a single-line name. The avatar's size comes from 24 dp, and the name's padding comes
 * from that size. It also stores a default and a selected pair of background and text colours. The
 * setters and getters read and write these values without applying them to the children.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A recipient bubble: an optional avatar and the name. It builds its own children, so its layout
 * needs only the root element. The selected colours are kept for a selected look.
 */
public class TokenView extends LinearLayout {
    private final ImageView avatar;
    private final TextView name;
    /**
     * Colours are ARGB ints; the setters below replace them.
     */
    private int defaultBackgroundColor = 0xFFDDE7F0;
    private int defaultTextColor = 0xFF2067B0;
    private int selectedBackgroundColor = 0xFF2067B0;
    private int selectedTextColor = Color.WHITE;

    public TokenView(Context context) {
        this(context, null);
    }

    public TokenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 24 dp in pixels; at a density of 2 this is 48 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        avatar = new ImageView(context);
        avatar.setVisibility(GONE);
        addView(avatar, new LayoutParams(size, size));
        name = new TextView(context);
        name.setSingleLine();
        // Half the size on the left and right, an eighth at the top and bottom: 24 and 6 px at
        // density 2.
        name.setPadding(size / 2, size / 8, size / 2, size / 8);
        addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAvatar(Bitmap bitmap) {
        avatar.setImageBitmap(bitmap);
        // A null bitmap hides the avatar again, so the name sits alone.
        avatar.setVisibility(bitmap != null ? VISIBLE : GONE);
    }

    public TextView getName() {
        return name;
    }

    public void setName(String text, int color) {
        name.setText(text);
        name.setTextColor(color);
    }

    public int getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    public void setDefaultBackgroundColor(int color) {
        defaultBackgroundColor = color;
    }

    public int getDefaultTextColor() {
        return defaultTextColor;
    }

    public void setDefaultTextColor(int color) {
        defaultTextColor = color;
    }

    public void setSelectedBackgroundColor(int color) {
        selectedBackgroundColor = color;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
    }
}
