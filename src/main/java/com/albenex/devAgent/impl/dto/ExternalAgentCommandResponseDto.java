package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonElement;

/**
 * An agent's answer to a command: its id, whether it succeeded and any configuration it returns.
 */
public class ExternalAgentCommandResponseDto {
   public int id;
   public boolean success;
   public JsonElement deviceConfiguration;
}
