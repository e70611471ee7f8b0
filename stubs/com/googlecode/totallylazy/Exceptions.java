// Stand-in for totallylazy's Exceptions (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

public class Exceptions {
    /**
     * The function, with what it throws turned into a left value.
     */
    public static <A, B> Callable1<A, Either<Exception, B>> either(final Callable1<? super A, ? extends B> callable) {
        return a -> Either.<B>either(() -> callable.call(a));
    }
}
