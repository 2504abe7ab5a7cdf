package com.albenex.pss.manager.webserver.api.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Web API JSON for one delivery of a feed: the events of its subscriptions keyed by subscription
 * id, the number of this delivery and the number the next one will carry.
 */
public class FeedEventSetAdto<T> {

    public int id;
    public int nextId;
    public Map<Integer, T> data = new LinkedHashMap<>();

    public FeedEventSetAdto() {
    }
}
