package com.albenex.pss.i18n;

/**
 * A resource bundle that can hold properties beside the string of each key.
 */
public interface PropertyResourceBundle<K> {

    /** The property of the key, or null. */
    Object getProperty(K key, PropertyKey property);
}
