package com.albenex.pss.util;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

/**
 * An object that Gson (through {@link GsonObjectWithAdvancedSerializationTypeAdapterFactory})
 * tells about its serialisation, so that it can fill legacy fields before being written and
 * upgrade old data after being read. Every hook does nothing unless overridden.
 */
public interface GsonObjectWithAdvancedSerialization {

    /** Called before the object is written. */
    default void beforeGsonSerialize() {
    }

    /** Called on the new, empty object before its fields are read. */
    default void beforeGsonDeserialize() {
    }

    /**
     * Called after the object has been read.
     * @param deserializedFields the names of the fields that were read
     * @param skippedFields the JSON of fields that the object has no field for, by name
     */
    default void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields) {
    }
}
