/*
 * Holds a page's type, ids, URL, listeners and data as set through the Builder, and renders them
 * as one JSONObject for scripts. Values are fixed once built; toJson builds a new object each
 * call.
 */
package com.midavel.android.classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** A page as the JS navigators describe it to scripts. */
public class JSNavigationPage {
    private final String data;
    private final JSONArray listeners;
    private final String pageId;
    private final String uniqueCode;
    private final String url;
    private final String type;

    /**
     * The listeners array is stored as the same object the builder held, not a copy.
     */
    private JSNavigationPage(Builder builder) {
        data = builder.data;
        listeners = builder.listeners;
        pageId = builder.pageId;
        uniqueCode = builder.uniqueCode;
        url = builder.url;
        type = builder.type;
    }

    /** Keys without a value are left out; data is embedded as JSON when it parses, else as text. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("pageId", pageId);
            json.put("uniqueCode", uniqueCode);
            json.put("url", url);
            json.put("listeners", listeners);
            if (data != null) {
                Object value;
                try {
                    // Text that parses, for example {"id":5}, is embedded as an object; text that
                    // throws, such as an unterminated "{", is kept as the raw string.
                    value = new JSONTokener(data).nextValue();
                } catch (JSONException e) {
                    value = data;
                }
                json.put("data", value);
            }
        } catch (JSONException e) {
            // With these constant keys and string or array values no failure is expected, so the
            // checked exception is rethrown unchecked and toJson declares none.
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * Each setter returns the builder for chaining; any field never set stays null and is left out
     * of toJson.
     */
    public static class Builder {
        private String data;
        private JSONArray listeners;
        private String pageId;
        private String uniqueCode;
        private String url;
        private String type;

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder listeners(JSONArray listeners) {
            this.listeners = listeners;
            return this;
        }

        public Builder pageId(String pageId) {
            this.pageId = pageId;
            return this;
        }

        public Builder uniqueCode(String uniqueCode) {
            this.uniqueCode = uniqueCode;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        /**
         * Takes the values the builder holds at this moment; later setter calls on the builder do
         * not change pages already built.
         */
        public JSNavigationPage build() {
            return new JSNavigationPage(this);
        }
    }
}
