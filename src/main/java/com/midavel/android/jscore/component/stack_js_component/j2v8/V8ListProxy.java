/*
 * Exposes setItems and setSublist to JS through jsexport, on top of the stack proxy. A JS array is
 * turned into a JSONArray and passed to the listener; any other value prints a console message
 * instead. Each J2V8 handle passed in is released at the end of the call, whichever branch ran.
 */
package com.midavel.android.jscore.component.stack_js_component.j2v8;

import android.support.annotation.NonNull;

import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.IJsListProxy;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import org.json.JSONArray;

/**
 * The JS object of a list widget: the stack proxy's methods, and the rows and sub-list turned into
 * JSON for the widget.
 */
public class V8ListProxy extends V8StackProxy<IJsListProxy.Listener> implements IJsListProxy<Object> {

    public V8ListProxy(@NonNull JsBaseContext baseContext) {
        super(baseContext);
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setItems(Object items, Object sections) {
        if (items instanceof V8Array) {
            // Sections are optional: without an array every row ends up with an empty section in
            // ListWidget.
            JSONArray jsonSections = sections instanceof V8Array ? toJson((V8Array) sections) : new JSONArray();
            if (listener != null)
                listener.setItems(toJson((V8Array) items), jsonSections);
        } else
            printConsoleMessage("setItems(items, sections)", PredefinedMessage.NO_PARAMS);
        // J2V8 objects hold native handles that must be released; they are freed here even when
        // the call was rejected.
        release(items);
        release(sections);
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setSublist(Object items) {
        if (items instanceof V8Array) {
            if (listener != null)
                listener.setSublist(toJson((V8Array) items));
        } else
            printConsoleMessage("setSublist(items)", PredefinedMessage.NO_PARAMS);
        release(items);
    }

    /**
     * Shared by both setters so rows and sub-lists are converted the same way.
     */
    private static JSONArray toJson(V8Array array) {
        return J2V8Utils.toJsonArray(array, 5);
    }

    /**
     * V8Array extends V8Object, so arrays are released here too; primitives and null are left
     * alone.
     */
    private static void release(Object value) {
        if (value instanceof V8Object) {
            ((V8Object) value).release();
        }
    }
}
