/*
 * Converts a JSON value to and from a list of strings. Writing emits a JSON array of the elements,
 * or JSON null for a null list. Reading accepts null, an array, or a single string, which it
 * splits on commas.
 */
package com.albenex.pss.util.json.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings that clients may send either as a JSON array or as one comma separated
 * string ("a,b"); it is always written as an array.
 */
public class StringToListTypeAdapter extends TypeAdapter<List<String>> {

    @Override
    public void write(JsonWriter out, List<String> value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginArray();
        for (String s : value) {
            out.value(s);
        }
        out.endArray();
    }

    @Override
    public List<String> read(JsonReader in) throws IOException {
        // Peeking decides which form is present without consuming the token.
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        List<String> list = new ArrayList<>();
        if (token == JsonToken.BEGIN_ARRAY) {
            in.beginArray();
            while (in.hasNext()) {
                // Null elements inside an array are kept as null entries; the comma form never
                // yields them.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    list.add(null);
                } else {
                    list.add(in.nextString());
                }
            }
            in.endArray();
        } else {
            // "a, ,b" reads as [a, b] because parts are trimmed and empty ones are dropped, so an
            // empty string gives an empty list, not null.
            for (String part : in.nextString().split(",")) {
                String p = part.trim();
                if (!p.isEmpty()) {
                    list.add(p);
                }
            }
        }
        return list;
    }
}
