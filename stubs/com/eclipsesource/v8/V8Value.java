// Stand-in for J2V8's V8Value (com.eclipsesource.v8), written from this project's callers. A handle on a
// Mozilla Rhino value; release() only marks the handle, since Rhino's garbage collector frees the value.
package com.eclipsesource.v8;

public abstract class V8Value {

    public static final int NULL = 0;
    public static final int INTEGER = 1;
    public static final int DOUBLE = 2;
    public static final int BOOLEAN = 3;
    public static final int STRING = 4;
    public static final int V8_ARRAY = 5;
    public static final int V8_OBJECT = 6;
    public static final int V8_FUNCTION = 7;
    public static final int UNDEFINED = 99;

    protected V8 v8;
    private boolean released;

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public boolean isUndefined() {
        return false;
    }

    public V8 getRuntime() {
        return v8;
    }
}
