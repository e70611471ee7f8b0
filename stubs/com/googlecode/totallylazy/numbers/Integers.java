// Stand-in for totallylazy's numbers.Integers (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy.numbers;

import com.googlecode.totallylazy.Sequence;

import java.util.Iterator;

public class Integers {
    /**
     * start, start + 1, ... without end: callers take() what they need.
     */
    public static Sequence<Integer> range(final int start) {
        return new Sequence<Integer>() {
            @Override
            public Iterator<Integer> iterator() {
                return new Iterator<Integer>() {
                    int next = start;

                    @Override
                    public boolean hasNext() {
                        return true;
                    }

                    @Override
                    public Integer next() {
                        return next++;
                    }
                };
            }
        };
    }
}
