package com.midavel.android.jscore.component.stack_js_component.list;

/**
 * Style of a section header; the font colour wins over the plain colour.
 */
public class ListItemSectionStyle {
    public String color = "";
    public FontStyle font = new FontStyle();

    /**
     * An empty font colour falls back to the plain colour; when both are empty the result is "".
     */
    public String getTextColor() {
        return !font.color.isEmpty() ? font.color : color;
    }
}
