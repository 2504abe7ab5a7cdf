package com.albenex.devAgent.impl.dto;


/**
 * The server's answer to an agent's challenge.
 */
public class ExternalAgentChallengeResponseDto {
   public String response;
}
