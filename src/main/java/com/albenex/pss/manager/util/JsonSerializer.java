package com.albenex.pss.manager.util;

/**
 * Converts objects to and from JSON text with the project's Gson settings ({@link JsonUtil});
 * an injectable bean, so that users can be given another one.
 */
public interface JsonSerializer {

    /** The object read from the JSON text; null or empty text gives null. */
    default <T> T deserialize(String data, Class<T> type) {
        return JsonUtil.deserialize(data, type);
    }

    /** The JSON text of the object; null gives null. */
    default <T> String serialize(T object) {
        return JsonUtil.serialize(object);
    }
}
