package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonObject;

/**
 * A command from the server, as an agent reads it; the type is kept as text so unknown commands can be passed on.
 */
public class ExternalAgentCommandDto {
   public int id;
   public String type;
   public String did;
   public String file;
   public String element;
   public Long offset;
   public String url;
   public JsonObject deviceConfiguration;
   public String upgradeImageId;
}
