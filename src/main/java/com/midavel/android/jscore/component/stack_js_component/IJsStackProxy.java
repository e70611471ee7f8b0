package com.midavel.android.jscore.component.stack_js_component;

import android.util.Pair;

import com.midavel.android.jscore.IJsFunction;

import java.util.List;

import org.json.JSONObject;

/**
 * The JS object of a stack widget (by default "pageStack").
 *
 * @param <T> - the engine's type of JS values
 */
public interface IJsStackProxy<T> {

    /**
     * Sets the native receiver of the calls JS makes on this object.
     */
    void setListener(Listener listener);

    void setRightButtons(T jsList);

    void setLeftButtons(T jsList);

    void clearButtons();

    void setFloatingButton(T jsObject);

    /**
     * Unlike the overload above, this one is called from JS with the function that receives the
     * widget's events.
     */
    void setListener(T jsFunction);

    /**
     * The native side: buttons arrive as their JSON together with the JS function each one calls.
     */
    interface Listener {

        void setRightButtons(List<Pair<JSONObject, IJsFunction>> buttons);

        void setLeftButtons(List<Pair<JSONObject, IJsFunction>> buttons);

        void clearButtons();

        void setFloatingButton(Pair<JSONObject, IJsFunction> button);

        void setListener(IJsFunction listener);
    }
}
