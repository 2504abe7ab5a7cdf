package com.albenex.pss.manager.util;

import java.util.Properties;

/**
 * Properties with typed getters: values are read as strings, booleans, integers or longs, with
 * a default for a missing (or, where asked, empty) value.
 */
public class TypedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** Sets a property (as setProperty); gives this, so that calls can be chained. */
    public TypedProperties add(String key, String value) {
        setProperty(key, value);
        return this;
    }

    /**
     * The value, trimmed; the default if it is missing, or if it is empty and defaultIfEmpty.
     */
    public String getProperty(String key, String defaultValue, boolean defaultIfEmpty) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if (defaultIfEmpty && value.isEmpty()) {
            return defaultValue;
        }
        return value;
    }

    /** The value as a boolean ("true" or "false", ignoring case); the default if missing or not a boolean. */
    public boolean getProperty(String key, boolean defaultValue) {
        String value = getProperty(key, null, true);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    /** The value as an integer; the default if missing, empty or not a number. */
    public Integer getIntegerProperty(String key, Integer defaultValue) {
        String value = getProperty(key, null, true);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The value as a long; the default if missing, empty or not a number. */
    public Long getLongProperty(String key, Long defaultValue) {
        String value = getProperty(key, null, true);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
