/*
 * Stores bundle values in a map keyed by a subclass-defined key type and serves both standard
 * ResourceBundle lookups and per-key properties. String keys pass through getKey, so set,
 * handleGetObject and getKeys share one key space, and getKeys reports keys through toString.
 */
package com.albenex.pss.i18n;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class MapResourceBundle<K> extends ResourceBundle implements PropertyResourceBundle<K> {

    private final Map<K, Object> objects = new HashMap<>();
    private final Map<K, Map<PropertyKey, Object>> properties = new HashMap<>();

    protected abstract K getKey(String key);

    @Override
    protected Object handleGetObject(String key) {
        return objects.get(getKey(key));
    }

    @Override
    public Enumeration<String> getKeys() {
        return new Enumeration<>() {
            private Iterator<K> it = objects.keySet().iterator();

            @Override
            public boolean hasMoreElements() {
                return it.hasNext();
            }

            @Override
            public String nextElement() {
                return it.next().toString();
            }
        };
    }

    @Override
    public Object getProperty(K key, PropertyKey property) {
        // A key absent here defers to the parent only if the parent also supports properties; a
        // key present here never falls back, even when it has no properties.
        if (!objects.containsKey(key)) {
            if (parent instanceof PropertyResourceBundle) {
                @SuppressWarnings("unchecked")
                PropertyResourceBundle<K> prb = (PropertyResourceBundle<K>) parent;
                return prb.getProperty(key, property);
            } else {
                return null;
            }
        }
        Map<PropertyKey, Object> props = properties.get(key);
        return (props == null) ? null : props.get(property);
    }

    protected void set(String key, Object value) {
        K k = getKey(key);
        objects.put(k, value);
    }
}
