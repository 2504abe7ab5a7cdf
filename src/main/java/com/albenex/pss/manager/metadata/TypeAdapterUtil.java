package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.json.Inet4AddressAdapter;
import com.google.gson.GsonBuilder;

import java.net.Inet4Address;

/**
 * Registers the type adapters that every metadata and device-message Gson needs.
 */
public class TypeAdapterUtil {

    private TypeAdapterUtil() {
    }

    public static GsonBuilder registerCommonTypeAdapters(GsonBuilder builder) {
        return builder.registerTypeHierarchyAdapter(Inet4Address.class, new Inet4AddressAdapter());
    }
}
