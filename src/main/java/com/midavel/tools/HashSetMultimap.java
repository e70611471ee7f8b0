package com.midavel.tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to a set of values.
 */
public class HashSetMultimap<K, V> {

    private final Map<K, Set<V>> map = new HashMap<K, Set<V>>();

    public boolean put(K key, V value) {
        Set<V> values = map.get(key);
        if (values == null) {
            values = new HashSet<V>();
            map.put(key, values);
        }
        // True only when the value was new under the key; a duplicate leaves the set unchanged.
        return values.add(value);
    }

    /**
     * The values under the key; an empty set when there are none.
     */
    public Set<V> get(K key) {
        final Set<V> values = map.get(key);
        // The view follows later puts under the key but cannot be modified; the empty set for a
        // missing key does not follow later puts.
        return values != null ? Collections.unmodifiableSet(values) : Collections.<V>emptySet();
    }
}
