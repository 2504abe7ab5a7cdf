package com.albenex.pss.manager.util;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON helpers: writing value differences, flattening objects and simple (de)serialization.
 */
public class JsonUtil {

    private static final Gson GSON = ConfigGsonBuilder.createSimpleGson();

    private JsonUtil() {
        // to prevent instantiation
    }

    /**
     * Writes the new and the old value of a property as a nested JSON object.
     *
     * @param name Identifier of the property in the current JSON object
     * @param newData The new data
     * @param oldDate The previous (old) data
     * @param writer The writer to write to
     */
    public static void writeDifference(String name, String newData, String oldDate, JsonWriter writer) throws IOException {
        writer.name(name);
        writer.beginObject();
        writer.name("new");
        writer.value(StringUtil.trimToEmpty(newData));
        writer.name("old");
        writer.value(StringUtil.trimToEmpty(oldDate));
        writer.endObject();
    }

    public static void writeDifference(String name, boolean newData, boolean oldDate, JsonWriter writer) throws IOException {
        writer.name(name);
        writer.beginObject();
        writer.name("new");
        writer.value(newData);
        writer.name("old");
        writer.value(oldDate);
        writer.endObject();
    }

    /**
     * Flattens a JsonObject into a map of key-value pairs, where the keys are the JSON paths.
     *
     * @param jsonObject The JsonObject to be flattened.
     * @return A map where each key is a JSON path and each value is the corresponding JSON value.
     */
    public static Map<String, String> flattenJsonObject(JsonObject jsonObject) {
        Map<String, String> flatMap = new LinkedHashMap<>();
        flattenJsonObject(jsonObject, "", flatMap);
        return flatMap;
    }

    /**
     * Recursively flattens a JsonObject into a map of key-value pairs, where the keys are the JSON paths.
     *
     * @param jsonObject The JsonObject to be flattened.
     * @param prefix The current JSON path prefix.
     * @param flatMap The map where the flattened key-value pairs will be stored.
     */
    private static void flattenJsonObject(JsonObject jsonObject, String prefix, Map<String, String> flatMap) {
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            if (entry.getValue().isJsonObject()) {
                flattenJsonObject(entry.getValue().getAsJsonObject(), key, flatMap);
            } else if (entry.getValue().isJsonNull()) {
                flatMap.put(key, null);
            } else if (entry.getValue().isJsonArray() && entry.getValue().getAsJsonArray().size() != 1) {
                flatMap.put(key, entry.getValue().toString());
            } else {
                flatMap.put(key, entry.getValue().getAsString());
            }
        }
    }

    /**
     * Null or empty input gives null instead of a Gson error.
     */
    public static <T> T deserialize(final String data, final Class<T> type) {
        return StringUtil.isEmpty(data) ? null : GSON.fromJson(data, type);
    }

    public static <T> String serialize(final T object) {
        return object == null ? null : GSON.toJson(object);
    }

}
