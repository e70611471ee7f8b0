// Stand-in for J2V8's V8 runtime (com.eclipsesource.v8), written from this project's callers. J2V8 needs
// Android's native V8 library, which no JVM here loads; this runs scripts in Mozilla Rhino instead
// (interpreted mode, language version ES6). The runtime is the global object: a V8Object over Rhino's scope.
package com.eclipsesource.v8;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.UniqueTag;
import org.mozilla.javascript.Wrapper;

public class V8 extends V8Object {

    private static final V8Object UNDEFINED_VALUE = new V8Object.Undefined();

    final ScriptableObject scope;

    private V8() {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
        this.v8 = this;
        this.object = scope;
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    public static V8Object getUndefined() {
        return UNDEFINED_VALUE;
    }

    public Object executeScript(String script, String scriptName, int lineNumber) {
        // No thread check here; J2V8 throws when a runtime is used from a thread other than its
        // own.
        Context cx = enter();
        try {
            return toJava(cx.evaluateString(scope, script, scriptName, lineNumber, null));
        } catch (RhinoException e) {
            throw new V8ScriptExecutionException(scriptName + ":" + e.lineNumber() + ": " + e.details(), e);
        } finally {
            Context.exit();
        }
    }

    /** Enters a Rhino context on the current thread, set up as every script here runs; pair with Context.exit(). */
    static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /** A Rhino value as J2V8 returns it to Java. */
    Object toJava(Object value) {
        if (value instanceof Wrapper) {
            value = ((Wrapper) value).unwrap();
        }
        if (value == null) {
            return null;
        }
        if (value == org.mozilla.javascript.Undefined.instance || value == UniqueTag.NOT_FOUND) {
            return UNDEFINED_VALUE;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE && !(d == 0 && 1 / d < 0)) {
                return (int) d;
            }
            return d;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Function) {
            return new V8Function(this, (Function) value);
        }
        if (value instanceof NativeArray) {
            return new V8Array(this, (Scriptable) value);
        }
        if (value instanceof Scriptable) {
            return new V8Object(this, (Scriptable) value);
        }
        return value;
    }

    /** A Java value (String, Number, Boolean, a handle, null) as Rhino takes it. */
    static Object toJs(Object value) {
        if (value instanceof V8Object) {
            return ((V8Object) value).isUndefined()
                    ? org.mozilla.javascript.Undefined.instance
                    : ((V8Object) value).object;
        }
        if (value instanceof Number && !(value instanceof Double)) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character || value instanceof ConsString) {
            return value.toString();
        }
        return value;
    }

    /** J2V8's type constant of a value read from JS. */
    static int getType(Object value) {
        if (value == null) {
            return NULL;
        } else if (value instanceof Integer) {
            return INTEGER;
        } else if (value instanceof Double) {
            return DOUBLE;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof String) {
            return STRING;
        } else if (value instanceof V8Function) {
            return V8_FUNCTION;
        } else if (value instanceof V8Array) {
            return V8_ARRAY;
        } else if (value instanceof V8Value && ((V8Value) value).isUndefined()) {
            return UNDEFINED;
        }
        return V8_OBJECT;
    }
}
