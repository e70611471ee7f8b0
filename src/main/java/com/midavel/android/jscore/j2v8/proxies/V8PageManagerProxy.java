/*
 * Exposes page-opening calls to JS and hands them to a listener supplied after construction. Each
 * exported method checks that a listener is set and that its arguments have the expected JS types,
 * converts JS objects to JSON (or to a map for widget options), and forwards them. A call made
 * before setListener, or with an argument of the wrong type, is dropped without error. Widget
 * callbacks are wrapped as engine-independent functions through the app's JS engine factory.
 */
package com.midavel.android.jscore.j2v8.proxies;

import android.support.annotation.NonNull;

import com.midavel.android.App;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsPageManagerProxy;
import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import org.json.JSONObject;

/**
 * The JS "PageManager" object: converts the JS arguments and hands them to the listener.
 */
public class V8PageManagerProxy implements IJsPageManagerProxy {

    /**
     * Nesting depth passed to every J2V8Utils conversion in this class.
     */
    private static final int DEPTH = 10;

    private final J2V8BaseContext baseContext;
    /**
     * May be null; every exported method checks it and then does nothing.
     */
    private Listener listener;

    public V8PageManagerProxy(@NonNull J2V8BaseContext baseContext) {
        this.baseContext = baseContext;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @V8JavaAdapter.jsexport
    public void openPage(Object params) {
        // Anything other than a JS object (a string, undefined) is ignored, so the listener never
        // gets a null page description.
        if (listener != null && params instanceof V8Object) {
            listener.openPage(J2V8Utils.toJsonObject((V8Object) params, DEPTH));
        }
    }

    @V8JavaAdapter.jsexport
    public void openComponent(String name, Object params) {
        if (listener != null && name != null) {
            // Here the name is required but the parameters are optional: a non-object arrives at
            // the listener as null.
            listener.openComponent(name, params instanceof V8Object ? J2V8Utils.toJsonObject((V8Object) params, DEPTH) : null);
        }
    }

    @V8JavaAdapter.jsexport
    public void openWidget(String name, Object options, Object success, Object failure) {
        if (listener != null && name != null) {
            // Options become a Map rather than JSON; either callback that is not a JS function
            // reaches the listener as null.
            listener.openWidget(name,
                    options instanceof V8Object ? J2V8Utils.toMap((V8Object) options, DEPTH) : null,
                    wrap(success), wrap(failure));
        }
    }

    @V8JavaAdapter.jsexport
    public void openList(Object params) {
        if (listener != null && params instanceof V8Object) {
            listener.openList(J2V8Utils.toJsonObject((V8Object) params, DEPTH));
        }
    }

    @V8JavaAdapter.jsexport
    public void openWebComponent(Object params) {
        if (listener != null && params instanceof V8Object) {
            listener.openWebComponent(J2V8Utils.toJsonObject((V8Object) params, DEPTH));
        }
    }

    /**
     * The navigator of the component's page.
     */
    @V8JavaAdapter.jsexport
    public V8Object getNavigator() {
        // A new navigator object is built on each call; without a listener it is given a null
        // page.
        return new V8Navigator(baseContext, listener != null ? listener.getPage() : null);
    }

    /**
     * Converts a JS function into an IJsFunction bound to this context; any other value gives
     * null.
     */
    private IJsFunction wrap(Object function) {
        return function instanceof V8Function
                ? App.jsEngineFactory.createJsFunctionWrapper(baseContext, function)
                : null;
    }
}
