// Stand-in for totallylazy's Callers (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.concurrent.Callable;

public class Callers {
    /**
     * Calls without a checked exception: a checked one comes out wrapped in a RuntimeException.
     */
    public static <T> T call(Callable<? extends T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
