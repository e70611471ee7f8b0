// Stand-in for totallylazy's Some (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.Objects;

/**
 * An option that holds a value; the static some/none/option of Option are reached through it too.
 */
public final class Some<T> extends Option<T> {
    private final T value;

    Some(T value) {
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Some && Objects.equals(value, ((Some<?>) other).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "some(" + value + ")";
    }
}
