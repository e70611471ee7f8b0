/*
 * Holds a list element's font settings: style keyword, color and size, where an empty color or a
 * size of zero leaves the caller's defaults in place.
 */
package com.midavel.android.jscore.component.stack_js_component.list;

import android.graphics.Typeface;

public class FontStyle {

    String fontStyle = "";

    String color = "";

    int size;

    public int getTextTypeface() {
        // "bold" and "semibold" both map to BOLD; any other keyword, including the empty default,
        // gives NORMAL.
        switch (fontStyle) {
            case "bold":
                return Typeface.BOLD;
            case "italic":
                return Typeface.ITALIC;
            case "semibold":
                return Typeface.BOLD;
            default:
                return Typeface.NORMAL;
        }
    }
}
