/*
 * Holds global event metadata read from JSON: a version, a list of operators with names, and tags
 * that map a key to a list of strings. parse fills these public fields from the reader's whole
 * JSON document, using one shared Gson from MetadataGsonBuilder.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;

import java.io.Reader;
import java.util.List;
import java.util.Map;

public class WatchguardEventGlobalMetadata {

    public long version;
    public List<OperatorMetadata> operators;
    public Map<String, List<String>> tags;

    public static class OperatorMetadata {
        public String name;
    }

    private static final Gson gson = MetadataGsonBuilder.createSimpleGson();

    protected WatchguardEventGlobalMetadata() {
    }

    public static WatchguardEventGlobalMetadata parse(Reader jsonReader) {
        return gson.fromJson(jsonReader, WatchguardEventGlobalMetadata.class);
    }
}
