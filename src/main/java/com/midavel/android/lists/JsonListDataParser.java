/*
 * Turns list JSON text into ListData: rows grouped into categories in the order their arrays are
 * read, plus storage and folder ids. Each row object becomes a JsonListItem tied to its category.
 * Static helpers then read link, sub-list and page-settings values from an item's JSON, with
 * upper-case keys before lower-case.
 */
package com.midavel.android.lists;

import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads list JSON. The rows are under "data": either one array, or an object of arrays keyed by
 * category id ({"users":[…],"groups":[…]}); "names" gives the categories' titles. A bare array is
 * one untitled category. A row opens a sub-list through TABLE_URL (or source_url), a page through
 * URL (or url), with page settings under PAGE_SETTINGS.
 */
class JsonListDataParser {
    /**
     * Only static methods; no instances.
     */
    private JsonListDataParser() {}

    static ListData parse(String text) throws JSONException {
        // nextValue accepts any JSON value; a root that is neither object nor array yields no
        // rows.
        Object root = new JSONTokener(text).nextValue();
        // An empty object stands in for an array root, so the opt lookups below still work.
        JSONObject rootObject = root instanceof JSONObject ? (JSONObject) root : new JSONObject();
        Object data = root instanceof JSONArray ? root : rootObject.opt("data");
        JSONObject names = rootObject.optJSONObject("names");
        List<ListItem> items = new ArrayList<>();
        List<ListItem.Category> categories = new ArrayList<>();
        if (data instanceof JSONArray) {
            // A bare array becomes one category with id "", whose title is looked up under "" in
            // names.
            addCategory(items, categories, "", names, (JSONArray) data);
        } else if (data instanceof JSONObject) {
            JSONObject byCategory = (JSONObject) data;
            // Categories follow the key order of the parsed object.
            for (Iterator<String> keys = byCategory.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values that are not arrays are skipped without a category.
                JSONArray rows = byCategory.optJSONArray(key);
                if (rows != null)
                    addCategory(items, categories, key, names, rows);
            }
        }
        // Example: {"data":{"users":[{…}]},"names":{"users":"Users"}} gives one category "users"
        // titled "Users". storageId falls back to STORAGE_ID, then to "".
        return new ListData(items, categories,
                rootObject.optString("storageId", rootObject.optString("STORAGE_ID")),
                rootObject.optString("folderId", rootObject.optString("FOLDER_ID")));
    }

    private static void addCategory(List<ListItem> items, List<ListItem.Category> categories, String id, JSONObject names, JSONArray rows) {
        // A category with no title in names gets "".
        ListItem.Category category = new ListItem.Category(id, names != null ? names.optString(id) : "");
        categories.add(category);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Array entries that are not objects are skipped.
            if (row != null)
                items.add(new JsonListItem(row, category));
        }
    }

    /**
     * The upper-case key is tried first; an empty result counts as none.
     */
    static Option<String> itemSubListUrl(JsonListItem item) {
        return nonEmpty(JsonUtils.optString(item.json, "TABLE_URL")
                .orElse(() -> JsonUtils.optString(item.json, "source_url")));
    }

    static Option<String> itemLinkUrl(JsonListItem item) {
        return nonEmpty(JsonUtils.optString(item.json, "URL")
                .orElse(() -> JsonUtils.optString(item.json, "url")));
    }

    /**
     * Page settings are not checked for emptiness, unlike the URLs.
     */
    static Option<JSONObject> itemLinkPageSettings(JsonListItem item) {
        return JsonUtils.optJson(item.json, "PAGE_SETTINGS")
                .orElse(() -> JsonUtils.optJson(item.json, "page_settings"));
    }

    private static Option<String> nonEmpty(Option<String> value) {
        return value.filter(s -> !s.isEmpty());
    }
}
