// Stand-in for totallylazy's Functions (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

public class Functions {
    public static <A, B, C> C call(Callable2<? super A, ? super B, ? extends C> callable, A a, B b) throws Exception {
        return callable.call(a, b);
    }
}
