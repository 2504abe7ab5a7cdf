/*
 * Serializes one overlay of type T to a Gson JsonWriter stream.
 */
package com.albenex.pss.mediaserver.metadata;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public interface MetadataOverlayWriter<T extends MetadataOverlay> {
    void write(T metadata, JsonWriter jsonWriter) throws IOException;
}
