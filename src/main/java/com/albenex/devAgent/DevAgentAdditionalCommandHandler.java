package com.albenex.devAgent;

import com.google.gson.JsonObject;

/**
 * Handles a server command the agent does not handle itself, registered by command type.
 */
@FunctionalInterface
public interface DevAgentAdditionalCommandHandler {
   /** Told once whether the command succeeded. */
   interface AdditionalCommandCompleteCallback {
      void commandComplete(boolean success);
   }

   void handleCommand(DevAgentDevice device, DevAgentDeviceListener listener, JsonObject cmdJson,
         AdditionalCommandCompleteCallback callback);
}
