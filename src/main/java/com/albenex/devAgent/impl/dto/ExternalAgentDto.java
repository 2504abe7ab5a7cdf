package com.albenex.devAgent.impl.dto;


/**
 * An agent's registration with the server: its id, type and capabilities.
 */
public class ExternalAgentDto {
   public String agentId;
   public String agentType;
   public String[] agentCapabilities;
}
