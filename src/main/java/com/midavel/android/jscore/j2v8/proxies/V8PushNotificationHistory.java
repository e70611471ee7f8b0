/*
 * Reads and clears a JSON array string held under the group key of a private preferences file. The
 * file name is built from host and login. Both JS methods use the preferences object captured in
 * the constructor.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Object;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JS view of the push notifications kept for one group, per portal host and login: get() gives the
 * array of notifications, clear() empties it.
 */
public class V8PushNotificationHistory extends V8Object {

    public V8PushNotificationHistory(J2V8BaseContext baseContext, String host, String login, String group) {
        super(baseContext.getJsContext().getV8());
        // Joining with underscores gives each host and login pair its own preferences file, shared
        // by every group.
        final SharedPreferences history = baseContext.getContext()
                .getSharedPreferences("pushHistory_" + host + "_" + login, Context.MODE_PRIVATE);

        registerJavaMethod((JavaCallback) (receiver, parameters) -> {
            JSONArray notifications;
            try {
                // A group with no entry yet reads as "[]", an empty array.
                notifications = new JSONArray(history.getString(group, "[]"));
            } catch (JSONException e) {
                // Text that does not parse also gives an empty array, so get() never throws into
                // JS.
                notifications = new JSONArray();
            }
            return J2V8Utils.toV8Array(receiver.getRuntime(), notifications);
        }, "get");
        // Removes only this group's key; apply() writes to disk in the background.
        registerJavaMethod((JavaVoidCallback) (receiver, parameters) -> history.edit().remove(group).apply(), "clear");
    }
}
