package com.midavel.android.jscore.component.stack_js_component;

import org.json.JSONArray;

/**
 * The JS object of a list widget: the stack API with the list's rows, their sections and the
 * sub-list strip over the list.
 *
 * @param <T> - the engine's type of JS values
 */
public interface IJsListProxy<T> {

    /**
     * Engine values that the listener receives as JSON; sections may be absent, but rows are
     * required.
     */
    void setItems(T items, T sections);

    void setSublist(T items);

    /**
     * The native side, which receives the values already turned into JSON.
     */
    interface Listener extends IJsStackProxy.Listener {

        void setItems(JSONArray items, JSONArray sections);

        void setSublist(JSONArray items);
    }
}
