/*
 * Adds lifecycle hooks to Gson's reflective handling of GsonObjectWithAdvancedSerialization types.
 * beforeGsonSerialize runs before writing, and beforeGsonDeserialize runs on each new instance
 * before its fields are filled. afterGsonDeserialize runs after reading and receives the top-level
 * names that were read and the top-level values that were skipped. The wrapped adapter must be
 * Gson's internal FieldReflectionAdapter, whose private members are reached through reflection set
 * up once when the class loads. Reads go through a JsonReader subclass that forwards each parsing
 * call to the real reader while tracking nesting depth.
 */
package com.albenex.pss.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class GsonObjectWithAdvancedSerializationTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * Backs the wrapping JsonReader only to satisfy its constructor; every read is forwarded to
     * the real reader, so any use of this one throws AssertionError.
     */
    private static final Reader UNREADABLE_READER = new Reader() {
        @Override
        public int read(char[] buffer, int offset, int count) throws IOException {
            throw new AssertionError();
        }

        @Override
        public void close() throws IOException {
            throw new AssertionError();
        }
    };

    /**
     * Handles to Gson internals: the adapter's ObjectConstructor field, the fieldsData field of
     * its base class, and its constructor. Together they are used to build a copy of an adapter
     * with a different ObjectConstructor.
     */
    private static Field constructorField;
    private static Field fieldsDataField;
    private static Class<?> fieldReflectionAdapterClass;
    private static Constructor adapterConstructor;

    static {
        // If any of these internal members is not found, the class fails to initialise with an
        // Error instead of failing later during parsing.
        try {
            fieldReflectionAdapterClass = Class.forName("com.google.gson.internal.bind.ReflectiveTypeAdapterFactory$FieldReflectionAdapter");
            constructorField = fieldReflectionAdapterClass.getDeclaredField("constructor");
            constructorField.setAccessible(true);

            fieldsDataField = ReflectiveTypeAdapterFactory.Adapter.class.getDeclaredField("fieldsData");
            fieldsDataField.setAccessible(true);

            adapterConstructor = fieldReflectionAdapterClass.getDeclaredConstructor(ObjectConstructor.class, fieldsDataField.getType());
            adapterConstructor.setAccessible(true);

        } catch (Throwable t) {
            throw new Error(t);
        }
    }

    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only types assignable to the interface are wrapped; returning null lets Gson ask the
        // next factory.
        if (GsonObjectWithAdvancedSerialization.class.isAssignableFrom(type.getRawType())) {
            // getDelegateAdapter skips this factory, so the wrapped adapter is the one Gson would
            // use without it, and creation does not recurse back into this method.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

            @SuppressWarnings({"unchecked", "rawtypes"})
            TypeAdapter<T> adapter = (TypeAdapter<T>) new GsonObjectWithAdvancedDeserializeAdapter(gson, delegate);
            return adapter;
        }

        return null;
    }

    private static class GsonObjectWithAdvancedDeserializeAdapter<T extends GsonObjectWithAdvancedSerialization> extends TypeAdapter<T> {
        private Gson gson;
        private TypeAdapter<T> delegate;

        public GsonObjectWithAdvancedDeserializeAdapter(Gson gson, TypeAdapter<T> delegate) {
            this.gson = gson;
            this.delegate = makeHackedDelegate(delegate);
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value != null) {
                // A null value skips the hook and is handed to the delegate unchanged.
                value.beforeGsonSerialize();
            }

            delegate.write(out, value);
        }

        @Override
        public T read(final JsonReader in) throws IOException {
            final JsonReader myIn;
            final HashSet<String> deserializedFields;
            final Map<String, JsonElement> skippedFields;
            T value;

            // A JSON null returns null without calling any hook.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }

            deserializedFields = new HashSet<>();
            skippedFields = new HashMap<>();
            // Wraps the real reader to record which top-level fields were read and which were skipped
            myIn = new JsonReader(UNREADABLE_READER) {
                // depth counts open arrays and objects, so depth 1 means directly inside the
                // top-level object; currentField holds the latest top-level name until its value
                // is known to have been read rather than skipped.
                int depth;
                String currentField;

                @Override
                public void beginArray() throws IOException {
                    in.beginArray();
                    depth++;
                }

                @Override
                public void endArray() throws IOException {
                    in.endArray();
                    depth--;
                }

                @Override
                public void beginObject() throws IOException {
                    in.beginObject();
                    depth++;
                }

                @Override
                public void endObject() throws IOException {
                    // The last name of the object has no following nextName, so it is recorded
                    // here; for {"a":1,"b":2}, reading "b" records "a" and this close records "b".
                    if (depth == 1) {
                        if (currentField != null) {
                            deserializedFields.add(currentField);
                            currentField = null;
                        }
                    }
                    depth--;
                    in.endObject();
                }

                @Override
                public boolean hasNext() throws IOException {
                    return in.hasNext();
                }

                @Override
                public JsonToken peek() throws IOException {
                    return in.peek();
                }

                @Override
                public String nextName() throws IOException {
                    // A pending name still set when the next name arrives had its value read,
                    // because skipValue clears it.
                    if (depth == 1) {
                        if (currentField != null) {
                            deserializedFields.add(currentField);
                        }

                        currentField = in.nextName();
                        return currentField;
                    }
                    return in.nextName();
                }

                @Override
                public String nextString() throws IOException {
                    return in.nextString();
                }

                @Override
                public boolean nextBoolean() throws IOException {
                    return in.nextBoolean();
                }

                @Override
                public void nextNull() throws IOException {
                    in.nextNull();
                }

                @Override
                public double nextDouble() throws IOException {
                    return in.nextDouble();
                }

                @Override
                public long nextLong() throws IOException {
                    return in.nextLong();
                }

                @Override
                public int nextInt() throws IOException {
                    return in.nextInt();
                }

                @Override
                public void close() throws IOException {
                    in.close();
                }

                @Override
                public void skipValue() throws IOException {
                    // A skipped top-level value is parsed from the real reader into a JsonElement
                    // and kept under its name. The name is cleared so it is not also counted as
                    // read, and if the same name is skipped twice, the map keeps the later value.
                    // Nested skips are plain skips.
                    if (depth == 1) {
                        String skippedField;
                        JsonElement skippedValue;

                        skippedField = currentField;
                        currentField = null;
                        skippedValue = gson.fromJson(in, JsonElement.class);
                        skippedFields.put(skippedField, skippedValue);
                    } else {
                        in.skipValue();
                    }
                }

                @Override
                public String toString() {
                    return in.toString();
                }

                @Override
                public String getPath() {
                    return in.getPath();
                }

                @Override
                public String getPreviousPath() {
                    return in.getPreviousPath();
                }

            };
            // The wrapper reports the same strictness as the real reader to any adapter that asks
            // for it.
            myIn.setStrictness(in.getStrictness());
            value = delegate.read(myIn);
            // Both collections cover only the names of the top-level object; nested objects are
            // not tracked.
            if (value != null) {
                value.afterGsonDeserialize(deserializedFields, skippedFields);
            }
            return value;
        }

        /**
         * Builds a new FieldReflectionAdapter that shares the original's fieldsData but uses an
         * ObjectConstructor calling beforeGsonDeserialize on each instance it creates; any other
         * adapter type is rejected with JsonParseException.
         */
        private TypeAdapter<T> makeHackedDelegate(TypeAdapter<T> delegate) {

            if (fieldReflectionAdapterClass.isInstance(delegate)) {
                try {
                    final ObjectConstructor<T> originalConstructor = (ObjectConstructor<T>) constructorField.get(delegate);

                    ObjectConstructor<T> newConstructor = () -> {
                        T obj = originalConstructor.construct();
                        // The hook runs before the delegate sets fields, so values it assigns
                        // survive only where the JSON has no entry for that field.
                        obj.beforeGsonDeserialize();
                        return obj;
                    };
                    return (TypeAdapter<T>) adapterConstructor.newInstance(newConstructor, fieldsDataField.get(delegate));

                } catch (ReflectiveOperationException e) {
                    throw new Error(e);
                }
            }

            throw new JsonParseException("Unexpected delegate type adapter " + delegate.getClass());

        }

    }
}
