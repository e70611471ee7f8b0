package com.midavel.tools.graphics;

import android.content.Context;
import android.util.TypedValue;

public class GraphicUtils {

    /**
     * Density-independent pixels to pixels.
     */
    public static float dimenToPx(Context context, float dp) {
        // 16 dp at density 2.0 is 32 px. The float is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
