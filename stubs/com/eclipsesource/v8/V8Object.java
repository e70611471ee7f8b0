// Stand-in for J2V8's V8Object (com.eclipsesource.v8), written from this project's callers. Wraps a Mozilla
// Rhino Scriptable; values read from JS come back as J2V8 does it: Integer for whole numbers, Double, Boolean,
// String, null, a new V8Object/V8Array/V8Function handle, or V8.getUndefined().
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class V8Object extends V8Value {

    Scriptable object;

    protected V8Object() {
    }

    public V8Object(V8 v8) {
        this.v8 = v8;
        // Every method here enters a Rhino context on whichever thread calls it. Real J2V8 ties a
        // runtime to one thread through its locker and throws an Error on access from another;
        // this stub makes no such check.
        Context cx = V8.enter();
        try {
            object = cx.newObject(v8.scope);
        } finally {
            Context.exit();
        }
    }

    V8Object(V8 v8, Scriptable object) {
        this.v8 = v8;
        this.object = object;
    }

    public V8Object add(String key, int value) {
        return put(key, (double) value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value);
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    private V8Object put(String key, Object value) {
        Context cx = V8.enter();
        try {
            ScriptableObject.putProperty(object, key, V8.toJs(value));
        } finally {
            Context.exit();
        }
        return this;
    }

    public Object get(String key) {
        Context cx = V8.enter();
        try {
            return v8.toJava(ScriptableObject.getProperty(object, key));
        } finally {
            Context.exit();
        }
    }

    public int getType(String key) {
        Object value = get(key);
        int type = V8.getType(value);
        if (value instanceof V8Value) {
            ((V8Value) value).release();
        }
        return type;
    }

    public String[] getKeys() {
        Context cx = V8.enter();
        try {
            List<String> keys = new ArrayList<>();
            for (Object id : object.getIds()) {
                keys.add(String.valueOf(id));
            }
            return keys.toArray(new String[0]);
        } finally {
            Context.exit();
        }
    }

    /** Makes JS name {@code jsName} call {@code javaMethodName(paramTypes)} of {@code target}. */
    public V8Object registerJavaMethod(final Object target, String javaMethodName, String jsName, Class<?>[] paramTypes) {
        final Method method;
        try {
            method = target.getClass().getMethod(javaMethodName, paramTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        return registerJavaMethod((JavaCallback) (receiver, parameters) -> {
            Object[] args = new Object[paramTypes.length];
            for (int i = 0; i < args.length && i < parameters.length(); i++) {
                Object value = parameters.get(i);
                args[i] = value instanceof V8Value && ((V8Value) value).isUndefined() ? null : value;
            }
            try {
                Object result = method.invoke(target, args);
                return method.getReturnType() == void.class ? V8.getUndefined() : result;
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, jsName);
    }

    public V8Object registerJavaMethod(JavaCallback callback, String jsName) {
        return putFunction(jsName, callback);
    }

    public V8Object registerJavaMethod(final JavaVoidCallback callback, String jsName) {
        return putFunction(jsName, (receiver, parameters) -> {
            callback.invoke(receiver, parameters);
            return V8.getUndefined();
        });
    }

    private V8Object putFunction(String jsName, JavaCallback callback) {
        Context cx = V8.enter();
        try {
            BaseFunction function = new CallbackFunction(v8, callback);
            ScriptRuntime.setFunctionProtoAndParent(function, v8.scope);
            ScriptableObject.putProperty(object, jsName, function);
        } finally {
            Context.exit();
        }
        return this;
    }

    /** A second handle on the same JS object. */
    public V8Object twin() {
        return (V8Object) v8.toJava(object);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof V8Object && ((V8Object) other).object == object;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(object);
    }

    @Override
    public String toString() {
        Context cx = V8.enter();
        try {
            return Context.toString(object);
        } finally {
            Context.exit();
        }
    }

    /** A JS function whose body is a Java callback; arguments and result are converted each way. */
    static class CallbackFunction extends BaseFunction {
        private final transient V8 v8;
        private final transient JavaCallback callback;

        CallbackFunction(V8 v8, JavaCallback callback) {
            this.v8 = v8;
            this.callback = callback;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            V8Array parameters = new V8Array(v8, cx.newArray(v8.scope, 0));
            for (Object arg : args) {
                parameters.pushJs(arg);
            }
            Object receiver = thisObj == null ? v8 : v8.toJava(thisObj);
            Object result = callback.invoke(receiver instanceof V8Object ? (V8Object) receiver : v8, parameters);
            return V8.toJs(result);
        }
    }

    /** The JS value undefined, as J2V8 hands it out. */
    static class Undefined extends V8Object {
        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        public Object get(String key) {
            return this;
        }

        @Override
        public String[] getKeys() {
            return new String[0];
        }

        @Override
        public V8Object twin() {
            return this;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Undefined;
        }

        @Override
        public int hashCode() {
            return 919;
        }

        @Override
        public String toString() {
            return "undefined";
        }
    }
}
