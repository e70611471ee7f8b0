/*
 * Reads the floating button settings that JS sends into three fixed values, each resolved once in
 * the constructor: an icon bitmap drawn from a named drawable, a colour with a preset fallback,
 * and a CoordinatorLayout behaviour that is null when the animation is "none".
 */
package com.midavel.android.jscore.component.stack_js_component;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;

import com.midavel.android.AppActivity;
import com.midavel.tools.graphics.DrawableUtils;
import com.midavel.tools.misc.Colors;

import org.json.JSONObject;

/**
 * Floating button settings from JS: {icon: drawable name, color: "#rrggbb", animation: "none" or
 * anything else for the default hide-when-needed behaviour}.
 */
public class FABSettings {

    private final Bitmap icon;
    private final int color;
    private final CoordinatorLayout.Behavior animation;

    public FABSettings(AppActivity activity, JSONObject settings) {
        // A null drawable becomes a null icon through toBitmap.
        icon = toBitmap(DrawableUtils.getDrawableByName(activity, settings.optString("icon", "")));
        // The second argument is the fallback colour handed to Colors.intColor.
        color = Colors.intColor(settings.optString("color", ""), Color.parseColor("#2fc6f6"));
        // A missing animation key reads as "", so it gets the default behaviour; only the exact
        // string "none" turns it off.
        animation = "none".equals(settings.optString("animation", ""))
                ? null
                : new FloatingActionButton.Behavior();
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable already holds a bitmap, so it is returned as is instead of being drawn
        // again.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size, such as a ColorDrawable, report -1; the floor of 1
        // keeps Bitmap.createBitmap from throwing and yields a 1 x 1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    public CoordinatorLayout.Behavior getAnimation() {
        return animation;
    }
}
