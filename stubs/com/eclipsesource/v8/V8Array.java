// Stand-in for J2V8's V8Array (com.eclipsesource.v8), written from this project's callers; wraps a Mozilla
// Rhino array. Elements come back converted as V8Object.get does it.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {

    public V8Array(V8 v8) {
        this.v8 = v8;
        Context cx = V8.enter();
        try {
            object = cx.newArray(v8.scope, 0);
        } finally {
            Context.exit();
        }
    }

    V8Array(V8 v8, Scriptable array) {
        super(v8, array);
    }

    public int length() {
        Context cx = V8.enter();
        try {
            Object length = ScriptableObject.getProperty(object, "length");
            return length instanceof Number ? ((Number) length).intValue() : 0;
        } finally {
            Context.exit();
        }
    }

    public Object get(int index) {
        Context cx = V8.enter();
        try {
            return v8.toJava(ScriptableObject.getProperty(object, index));
        } finally {
            Context.exit();
        }
    }

    public V8Array push(int value) {
        return pushJs((double) value);
    }

    public V8Array push(double value) {
        return pushJs(value);
    }

    public V8Array push(boolean value) {
        return pushJs(value);
    }

    public V8Array push(String value) {
        return pushJs(value);
    }

    public V8Array push(V8Value value) {
        return pushJs(V8.toJs(value));
    }

    public V8Array pushNull() {
        return pushJs(null);
    }

    V8Array pushJs(Object jsValue) {
        Context cx = V8.enter();
        try {
            ScriptableObject.putProperty(object, length(), V8.toJs(jsValue));
        } finally {
            Context.exit();
        }
        return this;
    }
}
