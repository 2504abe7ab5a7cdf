package com.albenex.devAgent.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Makes the Gson a device agent reads and writes the server's JSON with.
 */
final class GsonFactory {
   private GsonFactory() {
   }

   static Gson getGson() {
      return new GsonBuilder().disableHtmlEscaping().create();
   }
}
