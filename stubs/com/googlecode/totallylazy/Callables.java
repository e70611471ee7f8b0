// Stand-in for totallylazy's Callables (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

public class Callables {
    /**
     * Fixes the first argument of a two-argument function.
     */
    public static <A, B, C> Callable1<B, C> apply(final Callable2<? super A, ? super B, ? extends C> callable, final A value) {
        return b -> callable.call(value, b);
    }
}
