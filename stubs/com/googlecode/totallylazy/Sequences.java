// Stand-in for totallylazy's Sequences (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Sequences {

    /**
     * A sequence over the iterable; each traversal asks it for a new iterator.
     */
    public static <T> Sequence<T> sequence(final Iterable<? extends T> iterable) {
        return new Sequence<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public Iterator<T> iterator() {
                return (Iterator<T>) iterable.iterator();
            }
        };
    }

    @SafeVarargs
    public static <T> Sequence<T> sequence(T... items) {
        return sequence(Arrays.asList(items));
    }

    public static <T> Sequence<T> one(T item) {
        return sequence(Collections.singletonList(item));
    }

    public static <T> Sequence<T> empty() {
        return sequence(Collections.<T>emptyList());
    }

    /**
     * The items of each iterable in turn.
     */
    public static <T> Sequence<T> flatten(Iterable<? extends Iterable<? extends T>> iterables) {
        final List<T> result = new ArrayList<T>();
        for (Iterable<? extends T> iterable : iterables) {
            for (T item : iterable) {
                result.add(item);
            }
        }
        return sequence(result);
    }

    @SafeVarargs
    public static <T> Sequence<T> join(Iterable<? extends T>... iterables) {
        return flatten(Arrays.asList(iterables));
    }

    static <A, B, C> C call(Callable2<? super A, ? super B, ? extends C> callable, A a, B b) {
        try {
            return callable.call(a, b);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
