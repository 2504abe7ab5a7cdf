package com.albenex.pss.manager.metadata;

import com.google.gson.Gson;

/**
 * Makes the Gson for configuration documents: the configuration sent to devices and agents (whose
 * digest is taken from this JSON) and the settings JSON that database upgrades rewrite.
 */
public class ConfigGsonBuilder {

    private ConfigGsonBuilder() {
    }

    public static Gson createSimpleGson() {
        return MetadataGsonBuilder.createBuilder().create();
    }
}
