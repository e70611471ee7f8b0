/*
 * Holds one tab read from a site map's tab JSON, for a bottom bar entry that opens a web page or a
 * JS component. A missing "page" object gives a page with empty url and page_id, so page is never
 * null.
 */
package com.midavel.android.app.tabs;

import com.midavel.android.jscore.component.ComponentModel;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * One tab of the bottom bar: a web page or a JS component.
 */
public class TabModel {

    public final int sort;
    public final String imageName;
    public final String badgeCode;
    public final boolean preload;
    public final PageModel page;
    public final ComponentModel component;

    public TabModel(JSONObject json) {
        sort = json.optInt("sort", 0);
        imageName = json.optString("imageName", "");
        badgeCode = json.optString("badgeCode", "");
        preload = json.optBoolean("preload", false);
        final JSONObject pageJson = json.optJSONObject("page");
        page = new PageModel(pageJson != null ? pageJson : new JSONObject());
        final JSONObject componentJson = json.optJSONObject("component");
        // A missing "component" object gives a default ComponentModel; otherwise Gson builds it
        // from the object's text.
        component = componentJson != null
                ? new Gson().fromJson(componentJson.toString(), ComponentModel.class)
                : new ComponentModel();
        // The name can come out null, so it is set to empty and readers need no null check.
        if (component.name == null) {
            component.name = "";
        }
    }
}
