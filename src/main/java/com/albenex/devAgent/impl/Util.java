package com.albenex.devAgent.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Objects;

/**
 * Helpers of the device agent: comparing values, and turning the opaque JSON values devices hand
 * over into JSON trees, without letting a malformed value stop the agent.
 */
public final class Util {
   private Util() {
   }

   public static boolean areEqual(Object a, Object b) {
      return Objects.equals(a, b);
   }

   public static boolean isEmpty(String s) {
      return s == null || s.isEmpty();
   }

   /**
    * The JSON tree of an opaque value: a string is parsed as JSON, anything else is converted with
    * the agent's Gson. Returns null for null, and logs and returns null when the value cannot be
    * converted.
    */
   public static JsonElement safeConvertOpaqueToTree(DevAgentImpl agent, Object opaque) {
      if (opaque == null) {
         return null;
      }
      try {
         if (opaque instanceof String) {
            return JsonParser.parseString((String) opaque);
         }
         return agent.gson.toJsonTree(opaque);
      } catch (Throwable t) {
         agent.logError(t, "Cannot convert opaque value to JSON");
         return null;
      }
   }

   /** Parses an opaque JSON string into the given class; logs and returns null when it cannot. */
   public static <T> T safeParseOpaque(DevAgentImpl agent, String opaque, Class<T> type) {
      if (opaque == null) {
         return null;
      }
      try {
         return agent.gson.fromJson(opaque, type);
      } catch (Throwable t) {
         agent.logError(t, "Cannot parse opaque value as %s", type.getSimpleName());
         return null;
      }
   }

   /**
    * Copies the members of source into target when both are JSON objects, recursing into members
    * that are objects in both, so source values win. Anything else is left as it is.
    */
   public static void merge(JsonElement target, JsonElement source) {
      if (target == null || source == null || !target.isJsonObject() || !source.isJsonObject()) {
         return;
      }
      JsonObject t = target.getAsJsonObject();
      for (Map.Entry<String, JsonElement> e : source.getAsJsonObject().entrySet()) {
         JsonElement existing = t.get(e.getKey());
         if (existing != null && existing.isJsonObject() && e.getValue().isJsonObject()) {
            merge(existing, e.getValue());
         } else {
            t.add(e.getKey(), e.getValue());
         }
      }
   }
}
