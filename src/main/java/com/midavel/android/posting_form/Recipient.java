/*
 * Holds a recipient's original JSON and its category, and reads id, name and an optional bubble
 * text colour from that JSON once, in the constructor.
 */
package com.midavel.android.posting_form;

import com.midavel.android.Utils;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * A chosen recipient of a post: the list item's JSON under its category id ("users", "groups"…).
 */
public class Recipient {
    private final String category;
    private final JSONObject json;
    public final String id;
    public final String name;
    public final Option<Integer> bubbleTextColor;

    public Recipient(String category, JSONObject json) {
        this.category = category;
        this.json = json;
        // The lower-case key wins and the upper-case one is the fallback; if both are absent the
        // value is an empty string.
        id = json.optString("id", json.optString("ID"));
        name = json.optString("name", json.optString("NAME"));
        // None when the key is missing or its value is not a colour that parseColor accepts.
        bubbleTextColor = JsonUtils.optString(json, "bubble_text_color").flatMap(Utils::parseColor);
    }

    public String category() {
        return category;
    }

    public JSONObject originalJson() {
        return json;
    }
}
