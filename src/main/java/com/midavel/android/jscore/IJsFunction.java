package com.midavel.android.jscore;

/**
 * A JS function held by native code; callable from any thread until destroyed.
 */
public interface IJsFunction {

    void call(Object... args);

    /**
     * Releases the JS function; it must not be called after this.
     */
    void destroy();
}
