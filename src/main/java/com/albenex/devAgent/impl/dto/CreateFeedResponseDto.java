package com.albenex.devAgent.impl.dto;


/**
 * The server's answer to creating an agent's feed: the feed id.
 */
public class CreateFeedResponseDto {
   public String feedId;
}
