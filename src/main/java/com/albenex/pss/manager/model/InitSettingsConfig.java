package com.albenex.pss.manager.model;

import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * The key/value store behind InitSettings (the server's properties file and its overrides), with
 * typed getters that fall back to a default when a key is missing or unusable, and getters that
 * look at a renamed key's old name when the new one is not set.
 */
public class InitSettingsConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = Log.makeLog();

    private final TypedProperties properties = new TypedProperties();

    public InitSettingsConfig() {
    }

    /**
     * Empties the store, before it is filled from a file.
     */
    public synchronized void init() {
        properties.clear();
    }

    /**
     * Adds the properties of a file in java.util.Properties format; keys already present are
     * replaced.
     */
    public synchronized void load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    /**
     * Writes all properties in java.util.Properties format.
     */
    public synchronized void store(OutputStream out, String comments) throws IOException {
        properties.store(out, comments);
    }

    /**
     * Replaces all properties by the given ones.
     */
    public synchronized void setProperties(TypedProperties props) {
        properties.clear();
        if (props != null) {
            properties.putAll(props);
        }
    }

    /**
     * Adds the given properties; keys already present are replaced.
     */
    public synchronized void addProperties(TypedProperties props) {
        if (props != null) {
            properties.putAll(props);
        }
    }

    public synchronized void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public synchronized void remove(String key) {
        properties.remove(key);
    }

    public synchronized Set<String> stringPropertyNames() {
        return properties.stringPropertyNames();
    }

    /**
     * The entries (String keys and values) of the store.
     */
    @SuppressWarnings("rawtypes")
    public synchronized Set entrySet() {
        return properties.entrySet();
    }

    public synchronized void forEach(BiConsumer<Object, Object> action) {
        properties.forEach(action);
    }

    public synchronized String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * The value; the default if the key is missing.
     */
    public synchronized String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * The value, trimmed; the default if missing, or if empty and defaultIfEmpty.
     */
    public synchronized String getProperty(String key, String defaultValue, boolean defaultIfEmpty) {
        return properties.getProperty(key, defaultValue, defaultIfEmpty);
    }

    public synchronized boolean getProperty(String key, boolean defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public synchronized int getIntegerProperty(String key, int defaultValue) {
        return properties.getIntegerProperty(key, defaultValue);
    }

    public synchronized Integer getIntegerProperty(String key, Integer defaultValue) {
        return properties.getIntegerProperty(key, defaultValue);
    }

    /**
     * The value as an integer; the default if missing, not a number, or not above zero.
     */
    public synchronized int getIntegerPropertyReturningDefaultIfNotPositive(String key, int defaultValue) {
        int value = properties.getIntegerProperty(key, defaultValue);
        return value > 0 ? value : defaultValue;
    }

    public synchronized long getLongProperty(String key, long defaultValue) {
        return properties.getLongProperty(key, defaultValue);
    }

    public synchronized Long getLongProperty(String key, Long defaultValue) {
        return properties.getLongProperty(key, defaultValue);
    }

    /**
     * The value as a double; the default if missing or not a number.
     */
    public synchronized double getDoubleProperty(String key, double defaultValue) {
        String value = properties.getProperty(key, null, true);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            LOG.warn("Invalid number for %s: %s", key, value);
            return defaultValue;
        }
    }

    /**
     * The value, a number of days, as a Duration; the default if missing, not a number or below
     * minDays.
     */
    public synchronized Duration getDurationDaysProperty(String key, Duration defaultValue, int minDays) {
        Long days = properties.getLongProperty(key, null);
        if (days == null || days < minDays) {
            return defaultValue;
        }
        return Duration.ofDays(days);
    }

    /**
     * The value as the name of a TimeUnit (ignoring case); the default if missing or unknown.
     */
    public synchronized TimeUnit getTimeUnitProperty(String key, TimeUnit defaultValue) {
        String value = properties.getProperty(key, null, true);
        if (value == null) {
            return defaultValue;
        }
        try {
            return TimeUnit.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOG.warn("Invalid time unit for %s: %s", key, value);
            return defaultValue;
        }
    }

    /**
     * The key whose value is used: the first that is set, or the first key if none is.
     */
    private String firstPresentKey(String... keys) {
        for (String key : keys) {
            if (properties.getProperty(key) != null) {
                return key;
            }
        }
        return keys[0];
    }

    public synchronized String getStringPropertyWithFallbackKey(String key, String fallbackKey) {
        return properties.getProperty(firstPresentKey(key, fallbackKey));
    }

    public synchronized String getPropertyWithFallbackKey(String key, String fallbackKey, String defaultValue,
            boolean defaultIfEmpty) {
        return properties.getProperty(firstPresentKey(key, fallbackKey), defaultValue, defaultIfEmpty);
    }

    public synchronized boolean getPropertyWithFallbackKey(String key, String fallbackKey, boolean defaultValue) {
        return properties.getProperty(firstPresentKey(key, fallbackKey), defaultValue);
    }

    public synchronized String getPropertyWithFallbackKeys(String[] keys, String defaultValue, boolean defaultIfEmpty) {
        return properties.getProperty(firstPresentKey(keys), defaultValue, defaultIfEmpty);
    }

    public synchronized boolean getBooleanPropertyWithFallbackKeys(String[] keys, boolean defaultValue) {
        return properties.getProperty(firstPresentKey(keys), defaultValue);
    }

    public synchronized int getIntegerPropertyWithFallbackKey(String key, String fallbackKey, int defaultValue) {
        return properties.getIntegerProperty(firstPresentKey(key, fallbackKey), defaultValue);
    }
}
