/*
 * Reads a list's display and behaviour options from JSON once, into final fields. Boolean options
 * use flag(), which takes a default when the key is absent. Text options use text(), which treats
 * empty strings as absent. The is…List() checks read the type option.
 */
package com.midavel.android.lists;

import com.midavel.tools.Utils;
import com.midavel.tools.json.JsonUtils;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * The TABLE_SETTINGS of a list as JS or the posting form give them. Flags accept true/false and
 * YES/NO.
 */
public class JsonListSettings {
    final boolean showtitle;
    final boolean showNotifiers;
    final boolean markmode;
    final boolean cache;
    final boolean modal;
    final boolean use_sections;
    final boolean alphabet_index;
    final boolean multiple;
    final boolean searchField;
    final boolean stack_from_bottom;
    final Option<JSONObject> button;
    final Option<String> callback;
    final Option<String> name;
    final Option<String> cancelname;
    final Option<String> type;
    final Option<String> okname;
    final String footer;

    public JsonListSettings(JSONObject json) {
        // Either spelling turns the title on.
        showtitle = flag(json, "showtitle", false) || flag(json, "showTitle", false);
        showNotifiers = flag(json, "showNotifiers", false);
        markmode = flag(json, "markmode", false);
        cache = flag(json, "cache", false);
        modal = flag(json, "modal", false);
        use_sections = flag(json, "use_sections", false);
        alphabet_index = flag(json, "alphabet_index", false);
        multiple = flag(json, "multiple", false);
        // The only flag that defaults to on when its key is missing.
        searchField = flag(json, "searchField", true);
        stack_from_bottom = flag(json, "stack_from_bottom", false);
        button = JsonUtils.optJson(json, "button");
        callback = text(json, "callback");
        name = text(json, "name");
        cancelname = text(json, "cancelname");
        type = text(json, "type");
        okname = text(json, "okname");
        // Missing footer gives "".
        footer = json.optString("footer");
    }

    private static boolean flag(JSONObject json, String key, boolean fallback) {
        // A present key is judged only by its text, so an unrecognised value is false even when
        // the default is true.
        return json.has(key) ? Utils.yesOrTrue(json.optString(key)) : fallback;
    }

    private static Option<String> text(JSONObject json, String key) {
        // Empty strings become none, so later checks only see real values.
        return JsonUtils.optString(json, key).filter(s -> !s.isEmpty());
    }

    boolean isUserList() {
        // True only when a type is present and equals the word.
        return type.is("users"::equals);
    }

    boolean isMentionList() {
        return type.is("mentions"::equals);
    }

    boolean isFileList() {
        return type.is("files"::equals);
    }
}
