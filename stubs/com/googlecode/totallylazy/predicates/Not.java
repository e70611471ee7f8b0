// Stand-in for totallylazy's predicates.Not (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy.predicates;

import com.googlecode.totallylazy.Predicate;

public class Not {
    public static <T> Predicate<T> not(final Predicate<? super T> predicate) {
        return other -> !predicate.matches(other);
    }
}
