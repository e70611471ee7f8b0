package com.midavel.android.utils;

import com.midavel.android.context.SliderContext;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;

import org.json.JSONObject;

public class PageUtils {

    /**
     * The page a push notification's "openUrl" action opens: its url as a web page of the default
     * navigator, with the other params as page settings. Null when the url is missing, invalid or
     * not the app's, so the caller opens the default page.
     */
    public static WebViewPage createPageFromPush(SliderContext context, JSONObject params) {
        final String url = params.optString("url", "");
        // A missing or empty "url" yields null.
        if (url.isEmpty())
            return null;
        final UrlRecognizer recognizer = UrlRecognizer.get(url);
        // The url must parse, and it must be either an app url or have a whitelisted final url.
        if (!recognizer.isValid()
                || !(recognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(recognizer.getFinalUrl())))
            return null;

        final WebViewFragment fragment = new WebViewFragment();
        // Loads the recognizer's final url, not the raw param.
        fragment.setInitialUrl(recognizer.getFinalUrl());
        final WebViewPage page = new WebViewPage(context, fragment, "LEVEL_ONE_DEFAULT");
        page.setUsingBx24ModernStyle(context.mPref.getSiteMap(context.mPref.getServer()).isModernB24Style());
        // Every param, including "url", goes to the page settings.
        JsonPageSettings.apply(page, params);
        return page;
    }
}
