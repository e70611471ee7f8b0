/*
 * Runs component scripts on a J2V8 runtime held in a J2V8Context, whose own thread carries out
 * every call made here. addBaseModules installs a console that writes to Logcat, an XMLHttpRequest
 * constructor and the AppModule; addProperty, createJsObject and the evaluate methods turn Java
 * values into JS with J2V8Utils and run code through jsContext. Script errors from evaluation are
 * logged through printToConsole rather than thrown. Once destroy clears jsContext, addProperty,
 * evaluation and getProperty return early or give null.
 */
package com.midavel.android.jscore.j2v8;

import android.util.Log;

import com.midavel.android.jscore.ConsoleLevel;
import com.midavel.android.jscore.JsBaseContext;
import com.midavel.android.jscore.j2v8.injector.V8JavaAdapter;
import com.midavel.android.jscore.j2v8.proxies.V8AjaxProxy;
import com.midavel.android.jscore.modules.AppModule;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.facebook.stetho.inspector.console.RuntimeRepl;

/**
 * JS context on a J2V8 runtime. Every touch of the runtime goes through its J2V8Context thread.
 * Defines console, XMLHttpRequest and Application for the component scripts.
 */
public class J2V8BaseContext extends JsBaseContext<J2V8Context, V8Object> {

    @Override
    protected void addBaseModules() {
        jsContext.run(v8 -> {
            // The console object is built from Java and its handle released once it is added to
            // the global object, since the global keeps its own reference in JS.
            V8Object console = new V8Object(v8);
            console.registerJavaMethod(consoleMethod(ConsoleLevel.log), "log");
            console.registerJavaMethod(consoleMethod(ConsoleLevel.info), "info");
            console.registerJavaMethod(consoleMethod(ConsoleLevel.warn), "warn");
            console.registerJavaMethod(consoleMethod(ConsoleLevel.error), "error");
            v8.add("console", console);
            console.release();
            V8JavaAdapter.injectClass("XMLHttpRequest", V8AjaxProxy.class, this, v8);
        });
        modules.add(new AppModule(this));
    }

    private JavaVoidCallback consoleMethod(ConsoleLevel level) {
        // Joins the arguments with single spaces through StringBuilder.append, e.g. log("a", 3)
        // prints "a 3". Each argument that is a V8 handle is released after use, since
        // parameters.get hands out a new handle.
        return (receiver, parameters) -> {
            StringBuilder message = new StringBuilder();
            for (int i = 0; i < parameters.length(); i++) {
                Object value = parameters.get(i);
                message.append(i > 0 ? " " : "").append(value);
                if (value instanceof V8Value) {
                    ((V8Value) value).release();
                }
            }
            printToConsole(message.toString(), level);
        };
    }

    @Override
    public void addProperty(String name, Object parent, Object value) {
        if (jsContext == null) {
            return;
        }
        // A parent that is not a V8Object puts the property on the global object.
        jsContext.run(v8 -> J2V8Utils.add(parent instanceof V8Object ? (V8Object) parent : v8, name,
                J2V8Utils.toJsValue(v8, value)));
    }

    /**
     * {@code parent} is a dotted path from the global object ("a.b"); missing objects on it are
     * created. Null means the global object.
     */
    @Override
    public void addProperty(String name, String parent, Object value) {
        if (jsContext == null) {
            return;
        }
        jsContext.run(v8 -> {
            V8Object target = v8;
            if (parent != null && !parent.isEmpty()) {
                // Walks the dotted path: parent "a.b" with name "c" sets a.b.c, creating a and b
                // as empty objects when they are missing or are not objects; an existing object is
                // reused.
                for (String part : parent.split("\\.")) {
                    Object next = target.get(part);
                    if (!(next instanceof V8Object) || ((V8Object) next).isUndefined()) {
                        next = new V8Object(v8);
                        target.add(part, (V8Object) next);
                    }
                    target = (V8Object) next;
                }
            }
            J2V8Utils.add(target, name, J2V8Utils.toJsValue(v8, value));
        });
    }

    /**
     * source: the script URL, then optionally whether to download it again and what to do with the
     * source (a ScriptDownloaded; evaluating it when null).
     */
    @Override
    public void loadScript(Object... source) {
        // Only an exact Boolean.TRUE at index 1 forces a fresh download; any other or missing
        // value means false. A value at index 2 that is not a ScriptDownloaded falls back to
        // evaluating the script, and source[0] must be the URL string.
        boolean forceReload = source.length > 1 && Boolean.TRUE.equals(source[1]);
        ScriptDownloaded downloaded = source.length > 2 && source[2] instanceof ScriptDownloaded
                ? (ScriptDownloaded) source[2]
                : this::evaluateScript;
        downloadScript((String) source[0], forceReload, downloaded, true);
    }

    @Override
    public V8Object createJsObject(Object object) {
        return jsContext.call(v8 -> J2V8Utils.toV8Object(v8, object));
    }

    /**
     * The expression's value (a V8 handle for objects), or null when it fails or takes longer than
     * timeOut ms (0: no limit).
     */
    @Override
    public Object evaluateExpression(Object jsExpr, int timeOut) {
        if (jsContext == null) {
            return null;
        }
        try {
            // With timeOut 0 the call waits as long as the script runs; a timeout or script error
            // surfaces as a RuntimeException from J2V8Context and ends up logged as an error, with
            // null returned.
            return jsContext.call(v8 -> v8.executeScript(String.valueOf(jsExpr), debuggerName, 1), timeOut);
        } catch (RuntimeException e) {
            printToConsole(String.valueOf(e.getMessage()), ConsoleLevel.error);
            return null;
        }
    }

    @Override
    public void evaluateScript(String javaScript) {
        J2V8Context context = jsContext;
        if (context == null || javaScript == null || javaScript.isEmpty()) {
            return;
        }
        try {
            context.run(v8 -> {
                // The result handle is released at once because nothing here returns it.
                Object result = v8.executeScript(javaScript, debuggerName, 1);
                if (result instanceof V8Value) {
                    ((V8Value) result).release();
                }
            });
        } catch (RuntimeException e) {
            printToConsole(String.valueOf(e.getMessage()), ConsoleLevel.error);
        }
    }

    @Override
    public void printToConsole(String message, ConsoleLevel level) {
        // Maps log, and any level not listed, to DEBUG; every line is tagged JsConsole and
        // prefixed with the bracketed debugger name.
        int priority;
        switch (level) {
            case error:
                priority = Log.ERROR;
                break;
            case warn:
                priority = Log.WARN;
                break;
            case info:
                priority = Log.INFO;
                break;
            default:
                priority = Log.DEBUG;
        }
        Log.println(priority, "JsConsole", "[" + debuggerName + "] " + message);
    }

    @Override
    public Object getProperty(String propertyName) {
        return jsContext == null ? null : jsContext.call(v8 -> v8.get(propertyName));
    }

    @Override
    public RuntimeRepl newInstance() {
        // Each REPL expression is evaluated with no time limit.
        return expression -> evaluateExpression(expression, 0);
    }

    /**
     * Destroys the modules, then releases the runtime and its thread.
     */
    @Override
    public void destroy() {
        // super.destroy runs first while jsContext is still set; the field is then cleared before
        // release so calls arriving later see null and return early.
        super.destroy();
        J2V8Context context = jsContext;
        jsContext = null;
        if (context != null) {
            context.release();
        }
    }

}
