// Stand-in for totallylazy's Group (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.Iterator;

/**
 * A sequence of items that share a key.
 */
public class Group<K, T> extends Sequence<T> {
    private final K key;
    private final Iterable<? extends T> items;

    public Group(K key, Iterable<? extends T> items) {
        this.key = key;
        this.items = items;
    }

    public K key() {
        return key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<T> iterator() {
        return (Iterator<T>) items.iterator();
    }
}
