/*
 * Creates the J2V8 pieces the rest of the engine asks for: runtimes, base contexts, widgets, JS
 * function wrappers and proxies. One J2V8Context can be made ahead of time and handed to the next
 * caller of acquireReserveContext; both methods synchronise on the factory so a reserve goes to
 * one caller only. Widgets are looked up by name in the js_components raw resource and built by
 * reflection, and createWidgetProxy picks a widget's JS face from the listener interfaces it
 * implements.
 */
package com.midavel.android.jscore.j2v8;

import android.util.Log;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.jscore.IJsAppProxy;
import com.midavel.android.jscore.IJsFunction;
import com.midavel.android.jscore.IJsPageManagerProxy;
import com.midavel.android.jscore.JanativeException;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.JsEngineFactory;
import com.midavel.android.jscore.component.BaseWidget;
import com.midavel.android.jscore.component.stack_js_component.IJsListProxy;
import com.midavel.android.jscore.component.stack_js_component.IJsStackProxy;
import com.midavel.android.jscore.component.stack_js_component.j2v8.V8ListProxy;
import com.midavel.android.jscore.component.stack_js_component.j2v8.V8StackProxy;
import com.midavel.android.jscore.component.stack_js_component.j2v8.V8WelcomeScreenProxy;
import com.midavel.android.jscore.component.stack_js_component.list.welcome_screen.IJsWelcomeScreenProxy;
import com.midavel.android.jscore.j2v8.proxies.V8AppProxy;
import com.midavel.android.jscore.j2v8.proxies.V8PageManagerProxy;
import com.midavel.tools.io.IoUtils;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Value;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * The J2V8 engine: one runtime (and thread) per component context, one kept ready in reserve.
 */
public class J2V8EngineFactory implements JsEngineFactory {

    private J2V8Context reserve;

    @Override
    public synchronized void createReserveContext() {
        // Repeat calls keep the runtime already waiting; its constructor has already started the
        // JS thread and created V8.
        if (reserve == null) {
            reserve = new J2V8Context();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <A> A acquireReserveContext() {
        // Without a reserve a fresh runtime is made on the spot, so a caller always gets one;
        // clearing the field keeps one context from being handed out twice. The cast to A is
        // unchecked, so the caller must ask for a J2V8Context.
        J2V8Context context = reserve != null ? reserve : new J2V8Context();
        reserve = null;
        return (A) context;
    }

    @Override
    public JsBaseContext createBaseContext() {
        return new J2V8BaseContext();
    }

    @Override
    public BaseWidget createWidget(AppActivity activity, String level, Map settings, String name) throws JanativeException {
        // An empty class name means no entry for this name; the class found must have a public
        // (AppActivity, String, Map) constructor and extend BaseWidget.
        String widgetClass = IoUtils.findFullClassName(activity, name, R.raw.js_components);
        if (widgetClass.isEmpty()) {
            throw new JanativeException("Failed to find widget with name " + name);
        }
        try {
            return (BaseWidget) Class.forName(widgetClass)
                    .getConstructor(AppActivity.class, String.class, Map.class)
                    .newInstance(activity, level, settings);
        } catch (InvocationTargetException e) {
            // A JanativeException thrown by the widget's constructor is passed on unchanged; any
            // other cause is wrapped with the widget name.
            Throwable cause = e.getTargetException();
            throw cause instanceof JanativeException
                    ? (JanativeException) cause
                    : new JanativeException("Failed to create widget " + name + ". " + cause, cause);
        } catch (ReflectiveOperationException | ClassCastException e) {
            // A missing class or constructor, an abstract class or a class that is not a
            // BaseWidget all end up here.
            throw new JanativeException("Failed to create widget " + name + ". " + e, e);
        }
    }

    @Override
    public IJsFunction createJsFunctionWrapper(JsBaseContext context, Object jsFunction) {
        return new J2V8Function((J2V8BaseContext) context, (V8Function) jsFunction);
    }

    @Override
    public IJsAppProxy createAppProxy(JsBaseContext context) {
        return new V8AppProxy(context);
    }

    @Override
    public IJsPageManagerProxy createPageManagerProxy(JsBaseContext context) {
        return new V8PageManagerProxy((J2V8BaseContext) context);
    }

    /**
     * A welcome screen, list or stack proxy for widgets that listen to one; any other widget is exported as
     * it is (its jsexport members).
     */
    @Override
    public Object createWidgetProxy(JsBaseContext context, BaseWidget widget) {
        // Order matters: a widget implementing more than one listener gets the welcome screen
        // proxy first, then the list proxy, then the stack proxy.
        if (widget instanceof IJsWelcomeScreenProxy.Listener) {
            V8WelcomeScreenProxy proxy = new V8WelcomeScreenProxy(context);
            proxy.setListener((IJsWelcomeScreenProxy.Listener) widget);
            return proxy;
        }
        if (widget instanceof IJsListProxy.Listener) {
            V8ListProxy proxy = new V8ListProxy(context);
            proxy.setListener((IJsListProxy.Listener) widget);
            return proxy;
        }
        if (widget instanceof IJsStackProxy.Listener) {
            V8StackProxy<IJsStackProxy.Listener> proxy = new V8StackProxy<>(context);
            proxy.setListener((IJsStackProxy.Listener) widget);
            return proxy;
        }
        return widget;
    }

    /**
     * A JS function kept for native code: calls run on the context's JS thread.
     */
    static class J2V8Function implements IJsFunction {
        /**
         * Both fields are cleared by destroy, after which call does nothing.
         */
        private J2V8Context jsContext;
        private V8Function function;

        J2V8Function(J2V8BaseContext context, V8Function function) {
            this.jsContext = context.getJsContext();
            // twin gives this wrapper its own handle, so the function stays usable after the
            // caller releases the one passed in; destroy releases the twin.
            this.function = function.twin();
        }

        @Override
        public void call(Object... args) {
            J2V8Context context = jsContext;
            V8Function target = function;
            if (context == null || target == null) {
                return;
            }
            try {
                // The whole call runs on the JS thread: arguments are converted through J2V8Utils,
                // the argument array is released in finally even when the call throws, and a
                // handle result is released unused.
                context.run(v8 -> {
                    // A handle already released is skipped rather than called.
                    if (target.isReleased()) {
                        return;
                    }
                    V8Array parameters = J2V8Utils.toV8Array(v8, args);
                    try {
                        Object result = target.call(v8, parameters);
                        if (result instanceof V8Value) {
                            ((V8Value) result).release();
                        }
                    } finally {
                        parameters.release();
                    }
                });
            } catch (RuntimeException e) {
                // Script errors are logged, not passed on to the native caller.
                Log.e("J2V8Function", "JS function failed", e);
            }
        }

        @Override
        public void destroy() {
            V8Function target = function;
            J2V8Context context = jsContext;
            function = null;
            jsContext = null;
            if (target != null && context != null) {
                // Release runs on the JS thread like every other handle operation; once the
                // context has been released, run returns without doing anything.
                context.run(v8 -> target.release());
            }
        }
    }
}
