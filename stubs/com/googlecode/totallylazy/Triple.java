// Stand-in for totallylazy's Triple (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

public class Triple<F, S, T> {
    private final F first;
    private final S second;
    private final T third;

    private Triple(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <F, S, T> Triple<F, S, T> triple(F first, S second, T third) {
        return new Triple<F, S, T>(first, second, third);
    }

    public F first() {
        return first;
    }

    public S second() {
        return second;
    }

    public T third() {
        return third;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
