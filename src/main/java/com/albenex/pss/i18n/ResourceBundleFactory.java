package com.albenex.pss.i18n;

import java.util.List;

/**
 * Makes the empty bundles that YAML files and special locales are loaded into, and names the
 * keys and default strings that special locales are built from.
 */
public interface ResourceBundleFactory<B extends MapResourceBundle<?>> {

    /** A new empty bundle. */
    B createBundle();

    /** The names of all keys of the bundle. */
    List<String> getKeyNames();

    /** The default (fallback locale) string of the key, or null. */
    String getDefaultString(String keyName);
}
