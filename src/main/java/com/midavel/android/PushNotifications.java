package com.midavel.android;

import android.support.annotation.Nullable;

import com.midavel.android.plugin.JavascriptEventModule;

import org.json.JSONObject;

/**
 * Hands the push notification the app was opened with to the pages: the JS event
 * "onPushNotification" carries its data, which getLastNotification also returns. A push that opened
 * the app from the background is told at the next resume; one that started the app is told once
 * the left menu page has loaded. The data is kept until the app goes to the background.
 */
public class PushNotifications {

    private static JSONObject lastNotificationData;
    private static JSONObject immediate;
    private static JSONObject postponed;

    private PushNotifications() {
    }

    /**
     * Every push becomes the last data, and the flag picks the slot it waits in. A second push
     * before processing replaces the first one in that slot, so only the newest is told.
     */
    public static synchronized void put(JSONObject data, boolean postpone) {
        lastNotificationData = data;
        if (postpone) {
            postponed = data;
        } else {
            immediate = data;
        }
    }

    public static synchronized void processImmediate(AppActivity activity) {
        if (immediate != null) {
            notifyPages(activity, immediate);
            // Cleared after telling, so each push reaches the pages once.
            immediate = null;
        }
    }

    public static synchronized void processPostponed(AppActivity activity) {
        if (postponed != null) {
            notifyPages(activity, postponed);
            postponed = null;
        }
    }

    @Nullable
    public static synchronized JSONObject getLastNotificationData() {
        return lastNotificationData;
    }

    /**
     * Only the data returned by getLastNotificationData is dropped; a push still waiting to be
     * told is kept.
     */
    public static synchronized void clearLastPushData() {
        lastNotificationData = null;
    }

    private static void notifyPages(AppActivity activity, JSONObject data) {
        // The JSON is turned into text on the calling thread, before the event is posted to the UI
        // thread.
        final String params = data.toString();
        activity.runOnUiThread(() -> JavascriptEventModule.events.post(new JavascriptEventModule.JsCustomEvent("onPushNotification", params)));
    }
}
