package com.albenex.pss.manager.metadata;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.ToNumberPolicy;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Helpers for Gson trees: merging override JSON over an object's JSON, and writing an object for
 * logs with its {@link JsonRedact} fields redacted.
 */
public class JsonElementUtil {

    public static final String ELLIPSIS = "...";

    private JsonElementUtil() {
    }

    /**
     * Parses JSON keeping whole numbers as integers (plain Gson would turn them into doubles).
     */
    public static JsonElement parseIntPreserved(Gson gson, String json) {
        Gson lenient = gson.newBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        return lenient.fromJson(json, JsonElement.class);
    }

    /**
     * Merges the override tree over the original: objects are merged member by member, any other
     * override value (including arrays and null) replaces the original. The original tree is
     * changed and returned.
     */
    public static JsonElement applyOverrides(JsonElement original, JsonElement overrides) {
        if (overrides == null) {
            return original;
        }
        if (original == null || !original.isJsonObject() || !overrides.isJsonObject()) {
            return overrides;
        }
        JsonObject target = original.getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : overrides.getAsJsonObject().entrySet()) {
            JsonElement current = target.get(e.getKey());
            target.add(e.getKey(), applyOverrides(current, e.getValue()));
        }
        return target;
    }

    /**
     * Writes the object with the gson, merges the overrides over it and reads it back as a new
     * object of the class.
     */
    public static <T> T applyOverrides(T original, JsonElement overrides, Class<T> cls, Gson gson) {
        JsonElement tree = original == null ? new JsonObject() : gson.toJsonTree(original, cls);
        return gson.fromJson(applyOverrides(tree, overrides), cls);
    }

    /**
     * The object as JSON for a log line, with its {@link JsonRedact} fields redacted.
     */
    public static String toString(Gson gson, Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof JsonElement element) {
            return gson.toJson(element);
        }
        JsonElement tree = gson.toJsonTree(o);
        redact(tree, o);
        return gson.toJson(tree);
    }

    /**
     * Applies the {@link JsonRedact} marks of the object's fields (and of the objects they hold)
     * to the tree Gson made from it.
     */
    public static void redact(JsonElement tree, Object o) {
        if (tree == null || o == null) {
            return;
        }
        if (tree.isJsonArray()) {
            JsonArray array = tree.getAsJsonArray();
            if (o instanceof Iterable<?> it) {
                int i = 0;
                for (Object item : it) {
                    if (i >= array.size()) break;
                    redact(array.get(i++), item);
                }
            } else if (o instanceof Object[] items) {
                for (int i = 0; i < items.length && i < array.size(); i++) {
                    redact(array.get(i), items[i]);
                }
            }
            return;
        }
        if (!tree.isJsonObject() || o instanceof Map || isPlain(o.getClass())) {
            return;
        }
        JsonObject object = tree.getAsJsonObject();
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
                    continue;
                }
                SerializedName sn = f.getAnnotation(SerializedName.class);
                String name = sn != null ? sn.value() : f.getName();
                JsonElement value = object.get(name);
                if (value == null) {
                    continue;
                }
                JsonRedact redact = f.getAnnotation(JsonRedact.class);
                if (redact != null) {
                    switch (redact.action()) {
                        case HIDE -> object.remove(name);
                        case ELLIPSIS -> object.add(name, value.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(ELLIPSIS));
                        case KEYS -> object.add(name, keysOnly(value));
                    }
                } else if (value.isJsonObject() || value.isJsonArray()) {
                    try {
                        f.setAccessible(true);
                        redact(value, f.get(o));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // not reachable by reflection: left as written
                    }
                }
            }
        }
    }

    private static JsonElement keysOnly(JsonElement value) {
        if (!value.isJsonObject()) {
            return value.isJsonNull() ? value : new JsonPrimitive(ELLIPSIS);
        }
        JsonObject result = new JsonObject();
        for (String key : value.getAsJsonObject().keySet()) {
            result.addProperty(key, ELLIPSIS);
        }
        return result;
    }

    private static boolean isPlain(Class<?> c) {
        return c.isPrimitive() || c.isEnum() || c.getName().startsWith("java.") || c.getName().startsWith("javax.");
    }
}
