// Stand-in for totallylazy's Maps (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Maps {
    public static <K, V> Option<V> get(Map<K, V> map, K key) {
        return Option.option(map.get(key));
    }

    /**
     * A map of the pairs, in their order; a later pair replaces an earlier one with the same key.
     */
    public static <K, V> Map<K, V> map(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
        final Map<K, V> map = new LinkedHashMap<K, V>();
        for (Pair<? extends K, ? extends V> pair : pairs) {
            map.put(pair.first(), pair.second());
        }
        return map;
    }

    @SafeVarargs
    public static <K, V> Map<K, V> map(Pair<? extends K, ? extends V>... pairs) {
        return map(Arrays.asList(pairs));
    }

    /**
     * A map from each key to all the values paired with it, in their order.
     */
    public static <K, V> Map<K, List<V>> multiMap(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
        final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();
        for (Pair<? extends K, ? extends V> pair : pairs) {
            if (!map.containsKey(pair.first())) {
                map.put(pair.first(), new ArrayList<V>());
            }
            map.get(pair.first()).add(pair.second());
        }
        return map;
    }
}
