package com.midavel.tools.lang;

/**
 * A callback with one argument.
 */
public interface Runnable1<T> {
    /**
     * A single abstract method, so a lambda can implement it.
     */
    void run(T value);
}
