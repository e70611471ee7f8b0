// Stand-in for totallylazy's comparators.Maximum (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy.comparators;

public class Maximum {
    public static class methods {
        /**
         * The greater of the two; the first when they compare equal.
         */
        public static <T extends Comparable<? super T>> T maximum(T a, T b) {
            return a.compareTo(b) >= 0 ? a : b;
        }
    }
}
