package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;

/**
 * One subscription of a feed: the feed numbers it, asks it for its event at each delivery and
 * closes it when it is removed or the feed ends.
 */
public interface FeedSubscription {

    int getId();

    void setId(int id);

    /** Puts this subscription's event, if it has one, into the delivery under its id. */
    void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet);

    /** Stops the subscription and releases what it listens to. */
    void close();
}
