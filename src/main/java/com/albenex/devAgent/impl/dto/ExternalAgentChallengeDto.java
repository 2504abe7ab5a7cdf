package com.albenex.devAgent.impl.dto;


/**
 * A challenge an agent sends the server, to be answered with the named shared key.
 */
public class ExternalAgentChallengeDto {
   public String challenge;
   public String keyFingerprint;
   public String keyDesc;
}
