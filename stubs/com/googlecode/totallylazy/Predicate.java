// Stand-in for totallylazy's Predicate (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

public interface Predicate<T> {
    boolean matches(T other);
}
