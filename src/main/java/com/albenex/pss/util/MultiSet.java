package com.albenex.pss.util;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map from each key to a set of values (each value at most once per key), keeping keys and
 * values in the order they were added.
 */
public class MultiSet<K, V> extends LinkedHashMap<K, Set<V>> {

    private static final long serialVersionUID = 1L;

    /** Adds the value to the key's set; gives false if it was already there. */
    public boolean add(K key, V value) {
        return computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    /** Removes the value from the key's set, and the key once its set is empty. */
    @Override
    public boolean remove(Object key, Object value) {
        Set<V> values = get(key);
        if (values == null || !values.remove(value)) {
            return false;
        }
        if (values.isEmpty()) {
            remove(key);
        }
        return true;
    }

    /** The keys with their sets. */
    public Set<Map.Entry<K, Set<V>>> groups() {
        return entrySet();
    }

    /** Every key and value pair, key by key. */
    public Iterator<Map.Entry<K, V>> flatEntryIterator() {
        Iterator<Map.Entry<K, Set<V>>> groups = entrySet().iterator();
        return new Iterator<>() {
            private K key;
            private Iterator<V> values;

            @Override
            public boolean hasNext() {
                while ((values == null || !values.hasNext()) && groups.hasNext()) {
                    Map.Entry<K, Set<V>> group = groups.next();
                    key = group.getKey();
                    values = group.getValue().iterator();
                }
                return values != null && values.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return new AbstractMap.SimpleImmutableEntry<>(key, values.next());
            }
        };
    }
}
