/*
 * PageManager calls from JS reach native code through the Listener set here; the openers take JSON
 * page sources, while openWidget takes an options map with success and failure callbacks.
 */
package com.midavel.android.jscore;

import com.midavel.android.navigation.Page;

import java.util.Map;

import org.json.JSONObject;

/**
 * The JS "PageManager" object.
 */
public interface IJsPageManagerProxy {

    void setListener(Listener listener);

    interface Listener {

        void openPage(JSONObject jsonSource);

        void openComponent(String componentName, JSONObject jsonSource);

        void openWidget(String widgetName, Map options, IJsFunction succ, IJsFunction fail);

        void openList(JSONObject jsonSource);

        void openWebComponent(JSONObject jsonSource);

        Page getPage();
    }
}
