// Stand-in for totallylazy's Callable2 (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

public interface Callable2<A, B, C> {
    C call(A a, B b) throws Exception;
}
