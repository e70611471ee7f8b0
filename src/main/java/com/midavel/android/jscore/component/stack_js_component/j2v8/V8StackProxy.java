/*
 * Bridges JavaScript calls running in a J2V8 context to a native stack screen's navigation
 * controls. Each exported method checks the raw V8 value it receives, turns it into plain Java
 * data (a JSONObject plus an IJsFunction wrapper for a "callback"), releases the V8 handle and
 * hands the result to the Listener. Calls that arrive before setListener(Listener), or after
 * destruction, are dropped without notice. Arguments of the wrong type only print an error to the
 * JS console. The constructor ties the proxy to its context's destroy event, which clears both
 * fields.
 */
package com.midavel.android.jscore.component.stack_js_component.j2v8;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.midavel.android.App;
import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.component.stack_js_component.IJsStackProxy;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class V8StackProxy<A extends IJsStackProxy.Listener> implements IJsStackProxy<Object> {

    /**
     * Selects one of two fixed suffixes that printConsoleMessage adds to a caller's message.
     */
    public enum PredefinedMessage {
        NO_UI, NO_PARAMS
    }

    /**
     * Stays null until setListener(Listener) runs and again after destroy; every forwarding method
     * checks it first.
     */
    protected A listener;
    protected J2V8BaseContext baseContext;

    public V8StackProxy(@NonNull JsBaseContext baseContext) {
        // The cast means this proxy works only with a J2V8-backed context.
        this.baseContext = (J2V8BaseContext) baseContext;

        //do destruction
        this.baseContext
                .onDestroy()
                .filter(jsBaseContext -> jsBaseContext.getJsContext() == baseContext.getJsContext())
                .take(1)
                .subscribe(jsBaseContext -> destroy());
    }

    /**
     * Runs once, when the owning JS context is destroyed; later calls find a null listener and
     * skip forwarding.
     */
    private void destroy() {
        listener = null;
        baseContext = null;
    }

    @Override
    public void setListener(Listener listener) {
        //noinspection unchecked
        this.listener = (A) listener;
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setRightButtons(Object jsList) {
        // Only a V8Array is accepted; anything else, null included, gives a console error.
        if (jsList instanceof V8Array) {
            if (listener != null)
                listener.setRightButtons(jsList != null ? toButtonsJsonList((V8Array) jsList) : new ArrayList<>());
        } else
            baseContext.printToConsole("setRightButtons(array): items were of invalid format", ConsoleLevel.error);
        // Applies to any V8 object passed in, including a rejected non-array object, so the handle
        // is released on both paths.
        if (jsList instanceof V8Object) {
            ((V8Object) jsList).release();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setLeftButtons(Object jsList) {
        // Handled the same way as setRightButtons, but forwarded to the left side.
        if (jsList instanceof V8Array) {
            if (listener != null)
                listener.setLeftButtons(jsList != null ? toButtonsJsonList((V8Array) jsList) : new ArrayList<>());
        } else
            baseContext.printToConsole("setLeftButtons(array): items were of invalid format", ConsoleLevel.error);
        if (jsList instanceof V8Object) {
            ((V8Object) jsList).release();
        }
    }

    @Override
    @V8JavaAdapter.jsexport
    public void clearButtons() {
        if (listener != null)
            listener.clearButtons();
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setFloatingButton(final Object jsObject) {


        // The object is flattened to a map three levels deep and turned into one button; it is
        // released whether or not a listener is set.
        if (jsObject instanceof V8Object) {
            if (listener != null)
                listener.setFloatingButton(toButtonJson(J2V8Utils.toMap((V8Object) jsObject, 3)));
            ((V8Object) jsObject).release();
        } else
            baseContext.printToConsole("setFloatingButton(object): item was of invalid format", ConsoleLevel.error);

    }

    /**
     * Converts the given {@link V8Array} into a list of button descriptions paired with their callbacks.
     * The array is released afterwards.
     *
     * @param jsList an object of {@link V8Array} type
     * @return the buttons prepared for further usage
     */
    @NonNull
    protected List<Pair<JSONObject, IJsFunction>> toButtonsJsonList(@NonNull final V8Array jsList) {
        // Converting three levels deep before releasing means the map entries no longer depend on
        // the V8 array.
        final List<Object> items = J2V8Utils.toList(jsList, 3);
        jsList.release();
        final List<Pair<JSONObject, IJsFunction>> result = new ArrayList<>();
        for (Object object : items) {
            // Entries that are not objects are skipped, so [{title:"A"}, "x", {title:"B"}] gives
            // two pairs.
            if (object instanceof Map) {
                result.add(toButtonJson((Map) object));
            }
        }
        return result;
    }

    /**
     * Converts a button description map into a JSON object paired with its "callback" function, if any.
     *
     * @param jsButton the button description
     * @return js bar item prepared for further usage
     */
    @NonNull
    protected Pair<JSONObject, IJsFunction> toButtonJson(@NonNull final Map jsButton) {
        // Only a "callback" entry that is a V8Function gets wrapped; any other value, or none,
        // leaves the pair's second element null.
        final Object jsListener = jsButton.get("callback");
        final IJsFunction callback = jsListener instanceof V8Function
                ? App.jsEngineFactory.createJsFunctionWrapper(baseContext, jsListener)
                : null;
        // The JSONObject is built from the whole map, so the "callback" entry remains in it next
        // to the display fields.
        return new Pair<>(new JSONObject(jsButton), callback);
    }

    @Override
    @V8JavaAdapter.jsexport
    public void setListener(Object jsFunction) {
        // The JS function is wrapped and passed to the listener; a non-function only logs an
        // error.
        if (jsFunction instanceof V8Function) {
            final IJsFunction listener = App.jsEngineFactory.createJsFunctionWrapper(baseContext, jsFunction);
            if (this.listener != null)
                this.listener.setListener(listener);
        } else
            baseContext.printToConsole("setListener(filter:function): Argument is not a function", ConsoleLevel.error);
    }

    protected void printConsoleMessage(final String message, final PredefinedMessage predefinedMessage) {
        switch (predefinedMessage) {
            case NO_UI:
                // For NO_UI the suffix is joined to the message with no separator, while NO_PARAMS
                // adds ": " first.
                baseContext.printToConsole(message + "The UI is not ready yet. You should call this method on onViewLoaded event only", ConsoleLevel.warn);
                break;
            case NO_PARAMS:
                baseContext.printToConsole(message + ": No items were passed or they were of invalid format", ConsoleLevel.error);
                break;
        }
    }
}
