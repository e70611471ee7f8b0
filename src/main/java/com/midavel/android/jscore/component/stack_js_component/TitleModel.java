package com.midavel.android.jscore.component.stack_js_component;

/**
 * Title of a component's page: text and its colour.
 */
public class TitleModel {
    /**
     * Empty defaults stay in place when JS leaves a key out.
     */
    public String text = "";
    public String textColor = "";
}
