package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON answering the creation of a feed: the feed's id and the id of its server state
 * subscription.
 */
public class CreateFeedResponseAdto {

    public String feedId;
    public int serverStateSubscriptionId;

    public CreateFeedResponseAdto() {
    }

    public CreateFeedResponseAdto(String feedId) {
        this.feedId = feedId;
    }
}
