package com.albenex.devAgent.impl.dto;


/**
 * A request to subscribe an agent to its feed.
 */
public class ExternalAgentSubscriptionDto {
   public String agentId;
   public String feedId;
}
