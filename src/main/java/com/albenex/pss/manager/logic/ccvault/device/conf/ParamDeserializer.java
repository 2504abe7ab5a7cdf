/*
 * Turns one JSON object into the Param subtype named by its key. It tries csrparams, idmurl,
 * vaulturl and timezone in that order and returns null when none of them is present.
 */
package com.albenex.pss.manager.logic.ccvault.device.conf;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ParamDeserializer implements JsonDeserializer<Param> {

  @Override
  public Param deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    // Input that is not a JSON object fails this cast with ClassCastException.
    JsonObject jObject = (JsonObject) json;
    JsonElement jCsrParams = jObject.get("csrparams");
    if (jCsrParams != null) {
      return context.deserialize(jCsrParams, CsrParams.class);
    }

    jCsrParams = jObject.get("idmurl");
    if (jCsrParams != null) {
      return context.deserialize(jCsrParams, IdmUrl.class);
    }

    jCsrParams = jObject.get("vaulturl");
    if (jCsrParams != null) {
      return context.deserialize(jCsrParams, VaultUrl.class);
    }

    jCsrParams = jObject.get("timezone");
    if (jCsrParams != null) {
      // Unlike the cases above, the whole object is passed, so {"timezone": value} fills
      // Timezone.timezone directly.
      return context.deserialize(json, Timezone.class);
    }
    return null;
  }

}
