/*
 * Static helpers for WebView work. They report the installed WebView or Chrome version from the
 * package manager or the default user agent, run JavaScript callbacks on a Cordova page, and open
 * URLs either as a new in-app web page or through an ACTION_VIEW intent. Callback arguments are
 * serialized by one shared flexjson serializer. Scripts run on the UI thread through
 * evaluateJavascript where the platform has it.
 */
package com.midavel.android.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.navigation.JsonPageSettings;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import flexjson.JSONSerializer;
import flexjson.transformer.AbstractTransformer;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebUtils {
    public static String tryGetWebViewVersion(Context context) {
        try {

            PackageInfo packageInfo;

            // Before Android O the WebView package is looked up by name; from O the platform
            // reports the current provider. Any throwable, including a null package, falls back to
            // the Chrome version from the user agent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                packageInfo = context.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            } else {
                packageInfo = WebView.getCurrentWebViewPackage();
            }

            // Formatted as versionName followed by versionCode in parentheses.
            return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        }
        catch (Throwable ignored) {
            return "Chrome: " + getChromeVersion(context);
        }
    }

    public static boolean isModernChromeVersion(Context context)
    {
        int chromeVersion = WebUtils.getChromeVersion(context);
        // -1 means the version is unknown and counts as modern. Version 44 gives false and 45
        // gives true.
        return chromeVersion == -1 || chromeVersion >= 45;
    }

    public static int getChromeVersion(Context context) {
        try {
            // If the agent has no Chrome token, parsing returns an empty string and
            // Integer.valueOf throws. That case is logged and yields -1.
            return Integer.valueOf(WebUtils.parseChromeVersion(WebSettings.getDefaultUserAgent(context)));
        } catch (Throwable ex) {
            FabricUtils.logException(ex);
            return -1;
        }
    }

    /**
     * The first space-separated token starting with Chrome/ wins, and its major number is
     * returned. For example, Chrome/61.0.3163.98 gives 61.
     */
    private static String parseChromeVersion(String UA) {
        String[] parts = UA.split(" ");
        for (String part : parts) {
            if (part.startsWith("Chrome/")) {
                String[] subParts = part.replace("Chrome/", "").split("\\.");
                if (subParts.length > 0) {
                    return subParts[0];
                }
            }
        }

        return "";
    }

    public static void executeBxCallback(CordovaWebView view,
                                         String pageName,
                                         int callbackId,
                                         Object... params)
    {
        executeBxCallback(view, pageName, String.valueOf(callbackId), params);
    }

    public static void executeBxCallback(CordovaWebView view,
                                         String pageName,
                                         String callbackId,
                                         Object... params)
    {
        // The callback id comes first, wrapped in single quotes, and each param follows as JSON.
        // Id 7 with params "a" and 3 gives window.page.CallBackExecute('7', "a", 3);.
        Sequence<String> safeParams = Sequences.one(String.format("'%s'", callbackId))
                .join(Sequences.sequence(params).map(jsonSerializer::deepSerialize));

        evaluateJavascript(view, String.format("window.%s.CallBackExecute(%s);",
                pageName,
                StringUtils.join(safeParams, ", ")));
    }



    /**
     * JSONObject and JSONArray are written as their own toString text instead of being walked
     * field by field by flexjson.
     */
    private final static JSONSerializer jsonSerializer = new JSONSerializer().transform(new ToStringTransformer(), JSONObject.class, JSONArray.class);

    private final static class ToStringTransformer extends AbstractTransformer {

        @Override
        public void transform(Object object) {
            // Writes the text as-is, without quoting, so org.json values appear as raw JSON.
            getContext().write(object.toString());
        }
    }

    public static void openUrl(final AppActivity activity, String url, Option<JSONObject> soption, String navigatorName)
    {
        // Valid mobile-app URLs and whitelisted final URLs open as a new WebViewFragment page on
        // the named navigator. Any other URL is handed to an ACTION_VIEW intent.
        final UrlRecognizer recognizer = UrlRecognizer.get(url);

        if (recognizer.isValidMobileAppUrl() || UrlRecognizer.isUrlWhiteListed(recognizer.getFinalUrl()))
        {
            final WebViewFragment fragment = new WebViewFragment();
            fragment.setInitialUrl(recognizer.getFinalUrl());
            WebViewPage page = new WebViewPage(activity, fragment, navigatorName);
            // Optional JSON page settings are applied before the page is added to the navigator.
            Fn.ifSome(soption, settings -> JsonPageSettings.apply(page, settings));

            activity.getNavigator(navigatorName).addPage(page);
        }
        else
        {
            Uri fileUri = Uri.parse(recognizer.getFinalUrl());
            Intent openFile = new Intent(Intent.ACTION_VIEW, fileUri);

            activity.startActivity(openFile);
        }
    }

    public static void evaluateJavascript(CordovaWebView view, String js)
    {
        // From KitKat the WebView is resolved now and the script is posted to the UI handler,
        // where a null view does nothing. Older versions use Cordova's sendJavascript, and only
        // when the view is not null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            final WebView webView = view != null ? (WebView)view.getView() : null;
            Utils.UI_HANDLER.post(() -> {
                if (webView != null)
                {
                    webView.evaluateJavascript(js, null);
                }
            });
        }
        else if (view != null)
        {
            view.sendJavascript(js);
        }
    }
}
