package com.albenex.pss.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map in which a key may have several values (such as repeated HTTP headers): put adds a value,
 * get gives all of them.
 */
public class ListMap<K, V> {

    private final LinkedHashMap<K, List<V>> map = new LinkedHashMap<>();

    /** Adds the value to those of the key. */
    public synchronized void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** The values of the key, in the order added, or null if it has none. */
    public synchronized List<V> get(K key) {
        List<V> values = map.get(key);
        return values == null ? null : new ArrayList<>(values);
    }
}
