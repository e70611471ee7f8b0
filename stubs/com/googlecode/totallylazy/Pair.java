// Stand-in for totallylazy's Pair (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.Objects;

public class Pair<F, S> {
    private final F first;
    private final S second;

    protected Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> pair(F first, S second) {
        return new Pair<F, S>(first, second);
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }

    /**
     * The same first value, with the second one mapped.
     */
    public <R> Pair<F, R> second(Callable1<? super S, ? extends R> callable) {
        return pair(first, callable.apply(second));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Pair && Objects.equals(first, ((Pair<?, ?>) other).first)
                && Objects.equals(second, ((Pair<?, ?>) other).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
