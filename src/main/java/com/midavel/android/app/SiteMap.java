package com.midavel.android.app;

import com.midavel.android.app.tabs.TabModel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the portal's app map names: the main page, the left and right menu pages (URLs, absolute
 * or relative to the server) and, for the tab interface, the tabs. The app map is the JSON
 * <pre>
 * {"status": "success", "main": "/mobile/", "left": "/mobile/left.php", "right": "",
 *  "modernStyle": true, "userId": 1,
 *  "tabs": [{"sort": 100, "imageName": "stream", "badgeCode": "stream", "preload": true,
 *            "page": {"url": "/mobile/stream/", "page_id": "stream"}}]}
 * </pre>
 */
public class SiteMap {

    public enum Status {
        /** The map names a page to start with. */
        SUCCESS,
        /** The portal answered with status "failed". */
        FAILED,
        /** Neither a main page nor tabs are named. */
        INVALID
    }

    private final URL server;
    private final JSONObject json;
    private final String main;
    private final String left;
    private final String right;
    private final boolean modernB24Style;
    private final List<TabModel> tabs = new ArrayList<>();

    public SiteMap(URL server, JSONObject json) {
        this.server = server;
        this.json = json;
        // A missing key reads as "", so these getters never return null.
        main = json.optString("main", "");
        left = json.optString("left", "");
        right = json.optString("right", "");
        modernB24Style = json.optBoolean("modernStyle", false);
        final JSONArray tabsJson = json.optJSONArray("tabs");
        if (tabsJson != null) {
            for (int i = 0; i < tabsJson.length(); i++) {
                // Entries of "tabs" that are not JSON objects are skipped.
                final JSONObject tab = tabsJson.optJSONObject(i);
                if (tab != null) {
                    tabs.add(new TabModel(tab));
                }
            }
        }
    }

    public Status getStatus() {
        // A missing "status" counts as success, and "failed" matches in any case. FAILED wins even
        // when pages are named.
        if (json.optString("status", "success").equalsIgnoreCase("failed")) {
            return Status.FAILED;
        }
        // Tabs alone are enough. A map with tabs but an empty "main" is still SUCCESS.
        return main.isEmpty() && tabs.isEmpty() ? Status.INVALID : Status.SUCCESS;
    }

    public URL getServer() {
        return server;
    }

    public String getMain() {
        return main;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public boolean isModernB24Style() {
        return modernB24Style;
    }

    public boolean isTabInterface() {
        return !tabs.isEmpty();
    }

    /**
     * This is the live list. Changing it also changes isTabInterface.
     */
    public List<TabModel> getTabs() {
        return tabs;
    }

    public int getUserId() {
        // Gives 0 when "userId" is missing or not a number.
        return json.optInt("userId", 0);
    }

    public JSONObject toJson() throws JSONException {
        // A new object parsed from the text, so changes to the result do not reach this map.
        return new JSONObject(json.toString());
    }
}
