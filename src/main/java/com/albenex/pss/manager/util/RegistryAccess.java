package com.albenex.pss.manager.util;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.model.InitSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry keys (relative to the user's hive) that the manager's user settings are kept
 * under: Software\&lt;vendor&gt;\&lt;product&gt; of the current brand, and of the older brands for reading.
 */
public class RegistryAccess {

    private static String key(String vendor, String product) {
        return "Software\\" + vendor + "\\" + product;
    }

    /** The key that settings are written to: the current brand's. */
    public static String getWriteKey() {
        return key(InitSettings.getConfigKeyVendor(), InitSettings.getConfigKeyProduct());
    }

    /**
     * The keys that settings are read from, in order: the current brand's, then those of the
     * older brands; with release30 (reading what a 3.0 release wrote) the older brands' keys come
     * first.
     */
    public static List<String> getReadKeys(boolean release30) {
        List<String> old = new ArrayList<>();
        if (Brand.getBrandChanged2()) {
            old.add(key(InitSettings.getConfigKeyVendorOld2(), InitSettings.getConfigKeyProductOld2()));
        }
        if (Brand.getBrandChanged1()) {
            old.add(key(InitSettings.getConfigKeyVendorOld1(), InitSettings.getConfigKeyProductOld1()));
        }
        List<String> keys = new ArrayList<>();
        if (release30) {
            keys.addAll(old);
            keys.add(getWriteKey());
        } else {
            keys.add(getWriteKey());
            keys.addAll(old);
        }
        return keys;
    }
}
