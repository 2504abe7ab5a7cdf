package com.albenex.pss.i18n;

/**
 * Looks up the localised strings of one locale by key, formatting them with MessageFormat
 * arguments where needed.
 */
public interface ResourceAccessor<K> {

    String getString(K key);

    String formatString(K key, Object... args);

    String formatString(ResourceMessageFormatArgs<K> keyAndArgs);

    /** A property stored with the key's string, or null. */
    String getProperty(K key, PropertyKey property);
}
