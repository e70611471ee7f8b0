/*
 * Builds a list row from one JSON object, keeping the object for later lookups by the parser's
 * helpers. Title, id and icon are read with upper-case keys first, falling back to lower-case
 * ones.
 */
package com.midavel.android.lists;

import com.midavel.android.helpers.UrlRecognizer;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * A list row read from list JSON; keys are read upper-case first (ID, NAME, IMAGE), then
 * lower-case.
 */
public class JsonListItem extends ListItem {
    public final JSONObject json;
    public final Option<String> id;

    public JsonListItem(JSONObject json, Category category) {
        // Title chain: NAME, name, TITLE, title, else "".
        super(json.optString("NAME", json.optString("name", json.optString("TITLE", json.optString("title")))),
                icon(json), category);
        this.json = json;
        String rawId = json.optString("ID", json.optString("id"));
        // An empty or missing id becomes none.
        id = rawId.isEmpty() ? Option.none() : Option.some(rawId);
    }

    private static Option<String> icon(JSONObject json) {
        String image = json.optString("IMAGE", json.optString("image"));
        // A non-empty image goes through UrlRecognizer.getFinalURL; an empty one means no icon.
        return image.isEmpty() ? Option.none() : Option.some(UrlRecognizer.getFinalURL(image));
    }
}
