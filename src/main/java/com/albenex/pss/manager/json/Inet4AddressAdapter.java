/*
 * Gson adapter that writes an Inet4Address as its host address string and reads it back through
 * Ipv4Util.parseIPv4Address. Parse failures are rethrown as JsonParseException, so Gson reports
 * them as ordinary JSON errors.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.Inet4Address;

public class Inet4AddressAdapter implements JsonSerializer<Inet4Address>, JsonDeserializer<Inet4Address> {
    @Override
    public Inet4Address deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            return Ipv4Util.parseIPv4Address(json.getAsString(), false, true);
        } catch (StringUtil.IpAddressParseException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public JsonElement serialize(Inet4Address src, Type typeOfSrc, JsonSerializationContext context) {
        // The value is serialized through the context, so it comes out as a JSON string.
        return context.serialize(src.getHostAddress());
    }
}
