package com.midavel.android.app.tabs;

import org.json.JSONObject;

/**
 * A page to open, as given by JS or by a tab of the site map.
 */
public class PageModel {

    /** The icon shown beside a page title. */
    public static class PageTitleParams {
        public final String imageUrl;

        public PageTitleParams() {
            imageUrl = "";
        }

        /**
         * params must not be null. A missing "imageUrl" gives "".
         */
        public PageTitleParams(JSONObject params) {
            imageUrl = params.optString("imageUrl", "");
        }
    }

    public final String url;
    public final String page_id;
    public final boolean closeModal;
    /** The whole source object, with the page settings beside the fields above. */
    public final JSONObject settings;

    public PageModel(JSONObject json) {
        // Missing keys give "" and false.
        url = json.optString("url", "");
        page_id = json.optString("page_id", "");
        closeModal = json.optBoolean("closeModal", false);
        // This is the object passed in, not a copy. Later changes to it show through here.
        settings = json;
    }
}
