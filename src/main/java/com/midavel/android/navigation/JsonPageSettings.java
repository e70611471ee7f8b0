package com.midavel.android.navigation;

import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.web.WebViewFragment;

import org.json.JSONObject;

/**
 * Applies the settings of a page JSON (as JS, menu items, list items and the site map give it) to
 * a new page before it is added: modal, title, page data, modern style, discarding on the next
 * page, and the native input panel's parameters.
 */
public class JsonPageSettings {

    /**
     * The model's settings may be null, and then the page is left as it is.
     */
    public static void apply(Page page, PageModel model) {
        apply(page, model.settings);
    }

    public static void apply(Page page, JSONObject settings) {
        if (settings == null)
            return;
        // A missing key keeps the page's current value, so applying the same settings twice
        // changes nothing.
        page.setIsModal(settings.optBoolean("modal", page.isModal()));
        final String title = settings.optString("title", "");
        // An empty or missing title leaves the shown title as it is, so settings cannot clear it.
        if (!title.isEmpty())
            page.showTitle(title);
        // Checked with has, so that a missing key does not switch the modern style off; a present
        // non-boolean value does switch it off.
        if (settings.has("bx24ModernStyle"))
            page.setUsingBx24ModernStyle(settings.optBoolean("bx24ModernStyle"));
        page.setDiscardOnOpeningNewPage(settings.optBoolean("discardOnOpeningNewPage", page.discardOnOpeningNewPage()));
        final JSONObject textPanelParams = settings.optJSONObject("textPanelParams");
        if (textPanelParams != null)
            page.setNativeInputParams(textPanelParams);
        // Only web view content takes page data; a JSON object or array is passed on as its JSON
        // text.
        final Object data = settings.opt("data");
        if (data != null && page.getFragment() instanceof WebViewFragment)
            ((WebViewFragment) page.getFragment()).setData(data.toString());
    }
}
