package com.midavel.android.jscore.component.stack_js_component.list;

/**
 * Style of one part of a list row (title, subtitle, avatar, counter, date).
 */
public class ListItemStyleModel {
    /**
     * Nested defaults let code read values such as style.font.color without null checks when a key
     * is missing.
     */
    public ListItemImageModel image = new ListItemImageModel();
    public ListItemImageModel additionalImage = new ListItemImageModel();
    public String color = "";
    public String backgroundColor = "";
    public FontStyle font = new FontStyle();
    public Animation animation = new Animation();

    public static class Animation {
        public String type = "";
        public String color = "";
    }
}
