package com.albenex.pss.manager.metadata;

import com.albenex.pss.util.GsonObjectWithAdvancedSerializationTypeAdapterFactory;
import com.albenex.pss.util.json.adapters.ObjectWithGsonOverridesTypeAdapter;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Makes the Gson instances the server uses for its JSON: metadata and settings ("simple"), the
 * web API, audit entries, the grid link, and metadata streams whose shared objects are written
 * once and referenced afterwards ("ref").
 */
public class MetadataGsonBuilder {

    /** Member holding the number of a shared object in a "ref" stream. */
    public static final String REF_ID = "_refId";
    /** Member that stands for an object written earlier in a "ref" stream. */
    public static final String REF = "_ref";

    private MetadataGsonBuilder() {
    }

    /** The builder every Gson here starts from: common adapters, advanced and override objects. */
    public static GsonBuilder createBuilder() {
        GsonBuilder builder = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapterFactory(new GsonObjectWithAdvancedSerializationTypeAdapterFactory())
            .registerTypeAdapterFactory(OVERRIDES_FACTORY);
        return TypeAdapterUtil.registerCommonTypeAdapters(builder);
    }

    /** Metadata, settings and most stored JSON. */
    public static Gson createSimpleGson() {
        return createBuilder().create();
    }

    /** As {@link #createSimpleGson()}, writing null members too. */
    public static Gson createSimpleGsonWithNulls() {
        return createBuilder().serializeNulls().create();
    }

    /** As {@link #createSimpleGson()}, with member names starting in upper case. */
    public static Gson createSimpleGsonWithUppercase() {
        return createBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    }

    /**
     * The web API's JSON: dates as milliseconds since the epoch.
     * @param serializeNulls also write members that are null
     */
    public static Gson createWebApiGson(boolean serializeNulls) {
        return createWebApiBuilder(serializeNulls).create();
    }

    /** As {@link #createWebApiGson(boolean)}, indented. */
    public static Gson createPrettyWebApiGson(boolean serializeNulls) {
        return createWebApiBuilder(serializeNulls).setPrettyPrinting().create();
    }

    private static GsonBuilder createWebApiBuilder(boolean serializeNulls) {
        GsonBuilder builder = createBuilder().registerTypeAdapter(Date.class, DATE_AS_MILLIS.nullSafe());
        return serializeNulls ? builder.serializeNulls() : builder;
    }

    /** For audit entries: nested database entities are written as references only. */
    public static Gson createAuditGson() {
        return createBuilder()
            .registerTypeAdapterFactory(NonNestingAuditEntityTypeAdapter.FACTORY)
            .create();
    }

    /** For the annotation (burn-in) configuration files. */
    public static Gson createAnnotationConfigGson() {
        return createBuilder().setPrettyPrinting().serializeNulls().create();
    }

    /** For messages between the nodes of the grid. */
    public static Gson createGridGson() {
        return createWebApiGson(false);
    }

    public static Gson getSystemEventGson() {
        return SYSTEM_EVENT_GSON;
    }

    public static Gson getCCAwareGson() {
        return CC_AWARE_GSON;
    }

    /**
     * For one metadata stream: each {@link ReferenceableMetadata} object is written in full the
     * first time (with a {@link #REF_ID}) and as a {@link #REF} to that number afterwards; reading
     * resolves the references again. Make a new instance for every stream.
     */
    public static Gson createRefGson() {
        return createBuilder().registerTypeAdapterFactory(new RefFactory()).create();
    }

    private static final TypeAdapter<Date> DATE_AS_MILLIS = new TypeAdapter<>() {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(value.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.STRING) {
                String s = in.nextString();
                try {
                    return new Date(Long.parseLong(s));
                } catch (NumberFormatException e) {
                    try {
                        return Date.from(java.time.Instant.parse(s));
                    } catch (java.time.format.DateTimeParseException e2) {
                        throw new JsonParseException("Not a date: " + s, e2);
                    }
                }
            }
            return new Date(in.nextLong());
        }
    };

    private static final TypeAdapterFactory OVERRIDES_FACTORY = new TypeAdapterFactory() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!ObjectWithGsonOverrides.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            return (TypeAdapter<T>) new ObjectWithGsonOverridesTypeAdapter(gson, gson.getDelegateAdapter(this, type));
        }
    };

    /**
     * Writes shared metadata once per stream and references it afterwards.
     */
    private static class RefFactory implements TypeAdapterFactory {
        private final Map<Object, Integer> written = new IdentityHashMap<>();
        private final Map<Integer, Object> read = new HashMap<>();

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (!ReferenceableMetadata.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    Integer id = written.get(value);
                    JsonObject o = new JsonObject();
                    if (id != null) {
                        o.addProperty(REF, id);
                    } else {
                        id = written.size() + 1;
                        written.put(value, id);
                        JsonElement tree = delegate.toJsonTree(value);
                        if (tree.isJsonObject()) {
                            o = tree.getAsJsonObject();
                        }
                        o.addProperty(REF_ID, id);
                    }
                    elements.write(out, o);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = elements.read(in);
                    if (tree == null || tree.isJsonNull()) {
                        return null;
                    }
                    if (tree.isJsonObject() && tree.getAsJsonObject().has(REF)) {
                        Object o = read.get(tree.getAsJsonObject().get(REF).getAsInt());
                        if (o == null) {
                            throw new JsonParseException("Reference to an unknown object: " + tree);
                        }
                        return (T) o;
                    }
                    T value = delegate.fromJsonTree(tree);
                    if (tree.isJsonObject() && tree.getAsJsonObject().has(REF_ID)) {
                        read.put(tree.getAsJsonObject().get(REF_ID).getAsInt(), value);
                    }
                    return value;
                }
            };
        }
    }

    // after the factories that createBuilder registers, which they need initialised
    private static final Gson SYSTEM_EVENT_GSON = createWebApiGson(false);
    private static final Gson CC_AWARE_GSON = createWebApiGson(false);
}
