package com.midavel.android.jscore.component.stack_js_component.list;

/**
 * A swipe action of a list row.
 */
public class ListItemAction {
    /**
     * The identifier names the action; the title and icon only change how it looks.
     */
    public String identifier = "";
    public String title = "";
    public String color = "";
    public String iconName = "";
}
