package com.midavel.android.jscore.component.stack_js_component.list;

/**
 * An image beside a text: a link or drawable name, its size relative to the text, and whether it is
 * tinted with the text colour ("Y" or "true").
 */
public class ListItemImageModel {
    public String url = "";
    /**
     * 1 means the same size as the text, and 2 means twice as large.
     */
    public double sizeMultiplier = 1;
    public String useTemplateRender = "";
}
