/*
 * Turns the deletion policy restriction maps and single incident restrictions into JSON with the
 * given Gson, and parses them back. Each pair of methods passes one fixed Type to the shared write
 * and read helpers. Null passes through both ways without reaching Gson.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the category restriction maps of the deletion policies as JSON strings for replication
 * metadata, and reads them back; the grouped maps keep their order. A null value is written as
 * null and read back as null.
 */
public class MetadataSerialiser {

    /**
     * The anonymous TypeToken subclass keeps the generic arguments that erasure would drop; naming
     * LinkedHashMap makes Gson build that class, so entries come back in the order they had in the
     * JSON.
     */
    private static final Type GROUPED_MEDIA = new TypeToken<LinkedHashMap<String, Map<String, MediaCategoryRestriction>>>() {
    }.getType();
    private static final Type MEDIA = new TypeToken<LinkedHashMap<String, MediaCategoryRestriction>>() {
    }.getType();
    private static final Type GROUPED_INCIDENT = new TypeToken<LinkedHashMap<String, Map<String, IncidentDeleteRestriction>>>() {
    }.getType();
    private static final Type INCIDENT = new TypeToken<LinkedHashMap<String, IncidentDeleteRestriction>>() {
    }.getType();

    private final Gson gson;

    public MetadataSerialiser(Gson gson) {
        this.gson = gson;
    }

    /**
     * Null gives null rather than the JSON text "null".
     */
    private String write(Object value, Type type) {
        return value == null ? null : gson.toJson(value, type);
    }

    /**
     * The result type is inferred from the caller, so a Type that does not match the declared
     * return type would only fail when the value is used.
     */
    private <T> T read(String json, Type type) {
        return json == null ? null : gson.fromJson(json, type);
    }

    public String serialiseGroupedMediaCategoryRestrictionsMetadata(LinkedHashMap<String, Map<String, MediaCategoryRestriction>> value) {
        return write(value, GROUPED_MEDIA);
    }

    public LinkedHashMap<String, Map<String, MediaCategoryRestriction>> deserialiseGroupedMediaCategoryRestrictionsMetadata(String json) {
        return read(json, GROUPED_MEDIA);
    }

    public String serialiseMediaCategoryRestrictionsMetadata(Map<String, MediaCategoryRestriction> value) {
        return write(value, MEDIA);
    }

    public Map<String, MediaCategoryRestriction> deserialiseMediaCategoryRestrictionsMetadata(String json) {
        return read(json, MEDIA);
    }

    public String serialiseGroupedIncidentCategoryRestrictionsMetadata(LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> value) {
        return write(value, GROUPED_INCIDENT);
    }

    public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> deserialiseGroupedIncidentCategoryRestrictionsMetadata(String json) {
        return read(json, GROUPED_INCIDENT);
    }

    public String serialiseIncidentCategoryRestrictionsMetadata(Map<String, IncidentDeleteRestriction> value) {
        return write(value, INCIDENT);
    }

    public Map<String, IncidentDeleteRestriction> deserialiseIncidentCategoryRestrictionsMetadata(String json) {
        return read(json, INCIDENT);
    }

    /**
     * A single restriction is not generic, so its class serves as the Type.
     */
    public String serialiseIncidentCategoryRestrictionMetadata(IncidentDeleteRestriction value) {
        return write(value, IncidentDeleteRestriction.class);
    }

    public IncidentDeleteRestriction deserialiseIncidentCategoryRestrictionMetadata(String json) {
        return read(json, IncidentDeleteRestriction.class);
    }
}
