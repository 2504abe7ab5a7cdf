package com.albenex.pss.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to a list of values, keeping the keys in the order they were added.
 */
public class MultiList<K, V> extends LinkedHashMap<K, List<V>> {

    private static final long serialVersionUID = 1L;

    /** Adds the value to the key's list; gives true (a list takes every value). */
    public boolean add(K key, V value) {
        return computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** Removes one occurrence of the value from the key's list, and the key once its list is empty. */
    @Override
    public boolean remove(Object key, Object value) {
        List<V> values = get(key);
        if (values == null || !values.remove(value)) {
            return false;
        }
        if (values.isEmpty()) {
            remove(key);
        }
        return true;
    }

    public boolean contains(K key, V value) {
        List<V> values = get(key);
        return values != null && values.contains(value);
    }

    /** The keys with their lists. */
    public Set<Map.Entry<K, List<V>>> groups() {
        return entrySet();
    }

    /** The number of values under all keys. */
    public int valuesSize() {
        int n = 0;
        for (List<V> values : values()) {
            n += values.size();
        }
        return n;
    }
}
