package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonObject;
import java.util.List;

/**
 * One event on an agent's feed: the commands it carries, as JSON.
 */
public class FeedEventDto {
   public List<JsonObject> agentCommands;
}
