package com.midavel.tools.graphics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

public class DrawableUtils {

    /**
     * The app's drawable resource of that name, or null when there is none.
     */
    @Nullable
    public static Drawable getDrawableByName(Context context, String name) {
        // The name has no extension, like a file's base name in res/drawable; 0 means no such
        // resource.
        final int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? ContextCompat.getDrawable(context, id) : null;
    }
}
