package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A device configuration the server sends, as an agent reads it: short id, shared key, opaque configuration, assignment and generic settings.
 */
public class DeviceConfigurationDto {
   /** Settings every device takes. */
   public static class GenericSettingsDto {
      public JsonObject blePairings;
   }

   public String shortId;
   public KeyDto shareableKey;
   public JsonElement opaque;
   public JsonElement assignment;
   public GenericSettingsDto genericSettings;
}
