/*
 * appendNotificationId records each shown notification id under its message id in a private
 * preferences file. checkRemovedNotifications takes an incoming message's data, cancels and
 * forgets the ids recorded for that message id, and on Android 6.0 and later trims every other
 * entry to the ids still active. Both methods are static synchronized, so one's read-modify-write
 * of a set cannot interleave with the other's.
 */
package com.midavel.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Which notifications were shown for which push message id, so that a message sent again
 * replaces its earlier notifications, and notifications the user removed are forgotten.
 */
public class NotificationsPrefs {

    private static final String PREFS = "push_notifications";

    private NotificationsPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void appendNotificationId(Context context, String messageId, String notificationId) {
        if (messageId == null || messageId.isEmpty()) return;
        // The set getStringSet returns must not be modified, so it is copied first; adding a
        // duplicate id leaves it unchanged.
        final Set<String> ids = new HashSet<>(prefs(context).getStringSet(messageId, new HashSet<>()));
        ids.add(notificationId);
        prefs(context).edit().putStringSet(messageId, ids).apply();
    }

    public static synchronized void checkRemovedNotifications(Context context, JSONObject data) {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final SharedPreferences.Editor editor = prefs(context).edit();

        // Notifications of the same message id are cancelled: the new one takes their place.
        final String messageId = data.optString(BXGCMListenerService.MESSAGE_ID);
        // optString yields an empty string when the data has no message id, and then nothing is
        // cancelled.
        if (!messageId.isEmpty()) {
            for (String id : prefs(context).getStringSet(messageId, new HashSet<>())) {
                // Each stored id must be a decimal int string; any other text makes parseInt throw
                // NumberFormatException.
                manager.cancel(Integer.parseInt(id));
            }
            editor.remove(messageId);
        }

        // Forget the ones no longer shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Set<String> active = new HashSet<>();
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                active.add(String.valueOf(notification.getId()));
            }
            for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
                // The current message id is skipped so that a later putStringSet cannot undo its
                // remove above; non-set values are left alone.
                if (!entry.getKey().equals(messageId) && entry.getValue() instanceof Set) {
                    final Set<String> shown = new HashSet<>();
                    for (Object id : (Set<?>) entry.getValue()) {
                        if (active.contains(String.valueOf(id))) shown.add(String.valueOf(id));
                    }
                    // e.g. stored {3, 7} with only 7 active keeps {7}; with neither active, the
                    // key is dropped.
                    if (shown.isEmpty()) editor.remove(entry.getKey());
                    else editor.putStringSet(entry.getKey(), shown);
                }
            }
        }
        editor.apply();
    }
}
