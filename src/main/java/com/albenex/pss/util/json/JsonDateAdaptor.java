package com.albenex.pss.util.json;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

/**
 * Date (de)serialiser of the {@link Transport} formats.
 * <p>
 * Version 1 writes a date as a number of milliseconds since the epoch; later versions write an
 * ISO-8601 UTC text with milliseconds ({@code 2024-01-31T12:34:56.789Z}). Reading accepts every
 * form in every version: a number of milliseconds, a string of digits, or ISO-8601 text with or
 * without milliseconds and with a "Z" or numeric offset.
 */
public class JsonDateAdaptor implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private static final String ISO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String[] READ_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
    };

    private final int version;

    public JsonDateAdaptor(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /** The text form written by versions after 1. */
    public static String formatIso(Date date) {
        return utcFormat(ISO_MILLIS).format(date);
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }
        if (version <= Transport.TRANSPORT_V1) {
            return new JsonPrimitive(src.getTime());
        }
        return new JsonPrimitive(formatIso(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Date expected, got " + json);
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isNumber()) {
            return new Date(p.getAsLong());
        }
        String text = p.getAsString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        text = text.replaceFirst("(:\\d{2}\\.\\d{3})\\d+", "$1");
        for (String pattern : READ_PATTERNS) {
            try {
                return utcFormat(pattern).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new JsonParseException("Unparseable date: " + text);
    }
}
