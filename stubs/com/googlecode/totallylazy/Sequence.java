// Stand-in for totallylazy's Sequence (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A read-only collection (so that it can be handed to addAll and the like) with functional operations.
 * Sequences.sequence(iterable) is a view that iterates the iterable again on each traversal, and a range
 * has no end; the operations that give a new sequence work out its items when they are called, so what
 * a function throws comes out there (callers wrap such calls in Exceptions.either).
 */
public abstract class Sequence<T> extends AbstractCollection<T> {

    public <S> Sequence<S> map(Callable1<? super T, ? extends S> callable) {
        final List<S> result = new ArrayList<S>();
        for (T item : this) {
            result.add(callable.apply(item));
        }
        return Sequences.sequence(result);
    }

    public <S> Sequence<S> flatMap(Callable1<? super T, ? extends Iterable<? extends S>> callable) {
        return Sequences.flatten(map(callable));
    }

    public Sequence<T> filter(Predicate<? super T> predicate) {
        final List<T> result = new ArrayList<T>();
        for (T item : this) {
            if (predicate.matches(item)) {
                result.add(item);
            }
        }
        return Sequences.sequence(result);
    }

    /**
     * The first n items; it ends an endless sequence.
     */
    public Sequence<T> take(int count) {
        final List<T> result = new ArrayList<T>();
        for (Iterator<T> it = iterator(); result.size() < count && it.hasNext(); ) {
            result.add(it.next());
        }
        return Sequences.sequence(result);
    }

    /**
     * Each distinct item once, at its first place.
     */
    public Sequence<T> unique() {
        return Sequences.sequence(new ArrayList<T>(toSet()));
    }

    /**
     * This sequence, then the other.
     */
    public Sequence<T> join(Iterable<? extends T> other) {
        return Sequences.join(this, other);
    }

    public Sequence<T> reverse() {
        final List<T> result = toList();
        Collections.reverse(result);
        return Sequences.sequence(result);
    }

    /**
     * Groups by key, in the order the keys first appear.
     */
    public <K> Sequence<Group<K, T>> groupBy(Callable1<? super T, ? extends K> callable) {
        final Map<K, List<T>> groups = new LinkedHashMap<K, List<T>>();
        for (T item : this) {
            final K key = callable.apply(item);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<T>());
            }
            groups.get(key).add(item);
        }
        final List<Group<K, T>> result = new ArrayList<Group<K, T>>();
        for (Map.Entry<K, List<T>> entry : groups.entrySet()) {
            result.add(new Group<K, T>(entry.getKey(), entry.getValue()));
        }
        return Sequences.sequence(result);
    }

    public Option<T> find(Predicate<? super T> predicate) {
        for (T item : this) {
            if (predicate.matches(item)) {
                return Option.some(item);
            }
        }
        return Option.none();
    }

    public boolean exists(Predicate<? super T> predicate) {
        return find(predicate).isDefined();
    }

    public boolean forAll(Predicate<? super T> predicate) {
        return !exists(item -> !predicate.matches(item));
    }

    public Option<T> headOption() {
        final Iterator<T> it = iterator();
        return it.hasNext() ? Option.some(it.next()) : Option.<T>none();
    }

    public <S> S fold(S seed, Callable2<? super S, ? super T, ? extends S> callable) {
        S accumulator = seed;
        for (T item : this) {
            accumulator = Sequences.call(callable, accumulator, item);
        }
        return accumulator;
    }

    /**
     * Folds from the first item; throws NoSuchElementException when empty.
     */
    public T reduce(Callable2<? super T, ? super T, ? extends T> callable) {
        final Iterator<T> it = iterator();
        T accumulator = it.next();
        while (it.hasNext()) {
            accumulator = Sequences.call(callable, accumulator, it.next());
        }
        return accumulator;
    }

    @Override
    public boolean isEmpty() {
        return !iterator().hasNext();
    }

    @Override
    public int size() {
        int size = 0;
        for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
            size++;
        }
        return size;
    }

    public List<T> toList() {
        final List<T> result = new ArrayList<T>();
        for (T item : this) {
            result.add(item);
        }
        return result;
    }

    public Set<T> toSet() {
        return new LinkedHashSet<T>(toList());
    }
}
