package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The "registry" on Linux and MacOS: the user's Java preferences, with a registry key such as
 * Software\Vendor\Product as the preferences node Software/Vendor/Product.
 */
public class RegistryAccessLinux {

    private static final Log LOG = Log.makeLog();

    private static Preferences node(String key) {
        return Preferences.userRoot().node(key.replace('\\', '/'));
    }

    /** The value, or null if there is none. */
    public static String readValue(String key, String name) {
        try {
            String path = key.replace('\\', '/');
            if (!Preferences.userRoot().nodeExists(path)) {
                return null;
            }
            return node(key).get(name, null);
        } catch (BackingStoreException | IllegalArgumentException | IllegalStateException e) {
            LOG.error(e, "Error reading preference %s::%s", key, name);
            return null;
        }
    }

    /** Stores the value; false if it can't be stored. */
    public static boolean writeValue(String key, String name, String value) {
        try {
            Preferences node = node(key);
            node.put(name, value);
            node.flush();
            LOG.info("Wrote preference %s::%s=%s", key, name, value);
            return true;
        } catch (BackingStoreException | IllegalArgumentException | IllegalStateException e) {
            LOG.error(e, "Error writing preference %s::%s", key, name);
            return false;
        }
    }
}
