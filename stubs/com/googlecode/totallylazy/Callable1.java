// Stand-in for totallylazy's Callable1 (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

public interface Callable1<A, B> {
    B call(A a) throws Exception;

    /**
     * Calls without a checked exception: a checked one comes out wrapped in a RuntimeException.
     */
    default B apply(A a) {
        try {
            return call(a);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
