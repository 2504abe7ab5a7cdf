package com.albenex.devAgent;

import com.google.gson.JsonObject;

/**
 * A full configuration the server sends a device: its name, shared key, opaque configuration and
 * assignment, pairing database, whether touch assign is on, and any custom configuration.
 */
public class DevAgentDeviceConfig {
   public String name;
   public String shareableKeyPublicOpaque;
   public String configOpaque;
   public String assignmentOpaque;
   public JsonObject blePairings;
   public boolean touchAssign;
   public DevAgentDeviceCustomConfig customConfig;
}
