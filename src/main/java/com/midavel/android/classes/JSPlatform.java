/*
 * Answers a web page's JavaScript questions about the device locale, the platform, this app's
 * package versions, foreground state, the bridge API version, the last push notification and web
 * component support. The activity is optional: the no-argument constructor leaves it null, and the
 * methods that need it then return "" or false.
 */
package com.midavel.android.classes;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.plugin.BitrixMobile;
import com.midavel.android.web.WebUtils;

import java.util.Locale;

import org.json.JSONObject;

public class JSPlatform {
    private AppActivity activity;

    public JSPlatform(AppActivity activity) {
        this.activity = activity;
    }

    public JSPlatform() {
    }

    @JavascriptInterface
    public String getLang() {
        // Returns the default locale's language code, e.g. "en".
        return Locale.getDefault().getLanguage();
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    @JavascriptInterface
    public String getAppVersion() {
        // The version name comes from the package manager for this app's own package. The method
        // returns "" when there is no activity or the lookup throws.
        if (activity != null) {
            try {
                return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @JavascriptInterface
    public String getBuildVersion() {
        if (activity != null) {
            try {
                int verCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // The integer versionCode is returned as a decimal string, e.g. 42 becomes "42".
                return verCode + "";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    @JavascriptInterface
    public boolean isBackground() {
        // With no activity this is always false.
        return activity != null && !activity.isInFront();
    }

    @JavascriptInterface
    public int getApiVersion() {
        // API_VERSION is stored as a string. A non-numeric value would make parseInt throw
        // NumberFormatException.
        return Integer.parseInt(BitrixMobile.API_VERSION);
    }

    @JavascriptInterface
    public String getLastNotification() {
        JSONObject lastNotificationData = PushNotifications.getLastNotificationData();

        if (lastNotificationData != null) {
            return lastNotificationData.toString();
        } else {
            // With no notification stored, an empty JSON object is returned, so callers can always
            // parse the result.
            return "{}";
        }
    }

    @JavascriptInterface
    public boolean isWebComponentSupported() {
        // The && short-circuits, so WebUtils is consulted only on API level 21 or newer.
        return Build.VERSION.SDK_INT >= 21 && WebUtils.isModernChromeVersion(activity);
    }
}
