package com.midavel.android.jscore.component.stack_js_component.list;

import java.util.HashMap;
import java.util.Map;

/**
 * A section of a JS list; its header height is in dp, 0 meaning wrap content.
 */
public class ListSection {
    /**
     * A new ListSection, with an empty id and title, stands for the section of rows that match
     * none.
     */
    public String id = "";
    public String title = "";
    public String backgroundColor = "";
    public float height;
    public Map<String, ListItemSectionStyle> styles = new HashMap<>();
}
