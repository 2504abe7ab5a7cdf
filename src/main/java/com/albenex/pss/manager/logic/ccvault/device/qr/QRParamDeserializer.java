/*
 * Turns one QR JSON object into the Param subtype named by its key. It tries wifi, locale and u in
 * that order and returns null when none of them is present.
 */
package com.albenex.pss.manager.logic.ccvault.device.qr;

import com.albenex.pss.manager.logic.ccvault.device.conf.Param;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class QRParamDeserializer implements JsonDeserializer<Param> {

  @Override
  public Param deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    JsonObject jObject = (JsonObject) json;
    JsonElement jWifiParam = jObject.get("wifi");
    if (jWifiParam != null) {
      return context.deserialize(jWifiParam, Wifi.class);
    }

    jWifiParam = jObject.get("locale");
    if (jWifiParam != null) {
      // Here and for u, the whole object is deserialized, so the key itself maps to the field;
      // only wifi unwraps its value.
      return context.deserialize(json, Locale.class);
    }

    jWifiParam = jObject.get("u");
    if (jWifiParam != null) {
      return context.deserialize(json, Url.class);
    }

    return null;
  }

}
