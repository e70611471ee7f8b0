// Stand-in for totallylazy's Predicates (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import com.googlecode.totallylazy.predicates.Not;

import java.util.Objects;

public class Predicates {
    public static <T> Predicate<T> not(Predicate<? super T> predicate) {
        return Not.not(predicate);
    }

    /**
     * Matches what does not equal the value.
     */
    public static <T> Predicate<T> not(final T value) {
        return other -> !Objects.equals(value, other);
    }

    public static <T> Predicate<T> notNullValue() {
        return other -> other != null;
    }
}
