/*
 * Serializes objects that carry a JSON override string by writing the delegate's JSON with those
 * overrides merged into it. Objects with no overrides go straight to the delegate. Otherwise the
 * delegate builds a tree, JsonElementUtil parses the override string with its integers kept and
 * merges it in, and the supplied Gson writes the merged tree. Reading passes straight through, so
 * overrides affect only output.
 */
package com.albenex.pss.util.json.adapters;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.ObjectWithGsonOverrides;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ObjectWithGsonOverridesTypeAdapter<T extends ObjectWithGsonOverrides> extends TypeAdapter<T> {

    private static final Log LOG = Log.makeLog();

    private Gson gson;
    private TypeAdapter<T> delegate;

    public ObjectWithGsonOverridesTypeAdapter(Gson gson, TypeAdapter<T> delegate) {
        this.gson = gson;
        this.delegate = delegate;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }

        // If there are no overrides then just write the object to the stream
        if (StringUtil.isEmpty(value.overrides)) {
            delegate.write(out, value);
            return;
        }

        // Convert the object to a JsonElement
        JsonElement objTree = delegate.toJsonTree(value);

        // A parse or merge failure is caught and logged, and the tree as the delegate built it is
        // written instead, so a bad override string does not stop serialization.
        try {
            // Create the override JsonElement
            JsonElement overrideTree = JsonElementUtil.parseIntPreserved(gson, value.overrides);

            // Apply the overrides to the original object
            objTree = JsonElementUtil.applyOverrides(objTree, overrideTree);
        } catch (Throwable t) {
            // If anything goes wrong just send back the original object without the overrides
            LOG.error(t, "Invalid JSON override '%s'", value.overrides);
        }

        // Write the updated JsonElement to the stream
        gson.toJson(objTree, out);
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // Overrides are not read back: the delegate alone decides what the read object holds.
        return delegate.read(in);
    }
}
