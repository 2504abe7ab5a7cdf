package com.albenex.devAgent.impl.dto;

import java.util.Map;

/**
 * A batch of events from an agent's feed, by event id, and the id to ask for next.
 */
public class FeedEventSetDto {
   public int nextId;
   public Map<String, FeedEventDto> data;
}
