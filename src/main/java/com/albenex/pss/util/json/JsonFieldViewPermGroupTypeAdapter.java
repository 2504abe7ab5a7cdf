package com.albenex.pss.util.json;

import com.albenex.pss.manager.model.custom_fields.CustomField;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A custom field's view permission group in JSON: written as the constant's name, read ignoring
 * letter case; an unknown or empty name reads as null.
 */
public class JsonFieldViewPermGroupTypeAdapter extends TypeAdapter<CustomField.FieldPermGroup> {

    @Override
    public void write(JsonWriter out, CustomField.FieldPermGroup value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.name());
        }
    }

    @Override
    public CustomField.FieldPermGroup read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String name = in.nextString().trim();
        for (CustomField.FieldPermGroup g : CustomField.FieldPermGroup.values()) {
            if (g.name().equalsIgnoreCase(name)) {
                return g;
            }
        }
        return null;
    }
}
