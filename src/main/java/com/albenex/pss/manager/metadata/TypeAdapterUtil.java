/*
 * Supplies the Gson set-up shared by metadata and device messages: one call adds an IPv4 address
 * adapter and one text adapter for each of four java.time types, then returns the same builder so
 * callers can keep chaining.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.json.Inet4AddressAdapter;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.net.Inet4Address;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.function.Function;

/**
 * Registers the type adapters that every metadata and device-message Gson needs.
 */
public class TypeAdapterUtil {

    private TypeAdapterUtil() {
    }

    public static GsonBuilder registerCommonTypeAdapters(GsonBuilder builder) {
        // The hierarchy form also matches subclasses of Inet4Address, while the java.time adapters
        // below match only their exact class.
        return builder.registerTypeHierarchyAdapter(Inet4Address.class, new Inet4AddressAdapter())
            .registerTypeAdapter(LocalDate.class, isoText(LocalDate::parse).nullSafe())
            .registerTypeAdapter(LocalTime.class, isoText(LocalTime::parse).nullSafe())
            .registerTypeAdapter(LocalDateTime.class, isoText(LocalDateTime::parse).nullSafe())
            .registerTypeAdapter(Instant.class, isoText(Instant::parse).nullSafe());
    }

    /** A java.time value as its ISO text, e.g. 2024-01-31, 09:30, 2024-01-31T09:30 or 2024-01-31T09:30:00Z. */
    private static <T> TypeAdapter<T> isoText(Function<String, T> parser) {
        return new TypeAdapter<>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                // Null never reaches here, because nullSafe writes a JSON null itself.
                out.value(value.toString());
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // Text not in ISO form makes the parse method throw DateTimeParseException.
                return parser.apply(in.nextString());
            }
        };
    }
}
