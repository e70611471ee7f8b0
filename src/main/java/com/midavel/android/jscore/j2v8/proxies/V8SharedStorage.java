/*
 * Backs a JS storage object with a private preferences file named from host and login. The three
 * registered methods share the preferences object captured in the constructor. Calls with too few
 * arguments are ignored, or return null for get.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.content.Context;
import android.content.SharedPreferences;

import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Object;

/**
 * JS key-value storage kept per portal host and login, shared by every component:
 * set(key, value), get(key) (null when missing) and remove(key); values are strings.
 */
public class V8SharedStorage extends V8Object {

    public V8SharedStorage(J2V8BaseContext baseContext, String host, String login) {
        super(baseContext.getJsContext().getV8());
        final SharedPreferences storage = baseContext.getContext()
                .getSharedPreferences("sharedStorage_" + host + "_" + login, Context.MODE_PRIVATE);

        registerJavaMethod((JavaVoidCallback) (receiver, parameters) -> {
            // set() with fewer than two arguments writes nothing.
            if (parameters.length() > 1) {
                // Key and value go through String.valueOf, so non-string JS arguments are stored
                // as their Java text form.
                storage.edit().putString(String.valueOf(parameters.get(0)), String.valueOf(parameters.get(1))).apply();
            }
        }, "set");
        // Returns null both for a missing key and for a call with no arguments.
        registerJavaMethod((JavaCallback) (receiver, parameters) ->
                parameters.length() > 0 ? storage.getString(String.valueOf(parameters.get(0)), null) : null, "get");
        registerJavaMethod((JavaVoidCallback) (receiver, parameters) -> {
            if (parameters.length() > 0) {
                // Removing a key that is not stored does nothing.
                storage.edit().remove(String.valueOf(parameters.get(0))).apply();
            }
        }, "remove");
    }
}
