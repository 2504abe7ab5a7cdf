package com.albenex.devAgent.impl.dto;


/**
 * The server's answer to subscribing an agent to its feed.
 */
public class CreateSubscriptionResponseDto {
   public String id;
}
