package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The feeds of one HTTP session: it makes long-polling and WebSocket feeds under new ids, finds
 * them again by id, and drops those that have expired or closed.
 */
public class SessionFeedsManager {
    private static final Log LOG = Log.makeLog();

    /** Shortest time a poll is held when an event is already waiting (ms). */
    public static final int MIN_EVENT_TIME_MS = 100;
    /** Longest time a poll is held waiting for an event (ms). */
    public static final int MAX_EVENT_TIME_MS = 25000;

    private final Logic logic;
    private final Map<String, FeedController> feeds = new LinkedHashMap<>();

    public SessionFeedsManager(Logic logic) {
        this.logic = logic;
    }

    /** A new long-polling feed, served by the /api-feeds servlet. */
    public synchronized LongPollingFeedController createLongPollingFeed() {
        removeExpired();
        LongPollingFeedController feed = new LongPollingFeedController(logic, newFeedId(), MIN_EVENT_TIME_MS, MAX_EVENT_TIME_MS);
        feeds.put(feed.getFeedId(), feed);
        return feed;
    }

    /** A new WebSocket feed for the visit. */
    public synchronized WebsocketFeedController createWsFeed(PssVisit visit, HttpSession session, boolean addServerStateSub) {
        removeExpired();
        WebsocketFeedController feed = new WebsocketFeedController(visit, session, logic, newFeedId(), addServerStateSub);
        feeds.put(feed.getFeedId(), feed);
        return feed;
    }

    /** The feed with this id; null when there is none or it has expired. */
    public synchronized FeedController getFeed(String feedId) {
        if (feedId == null) {
            return null;
        }
        FeedController feed = feeds.get(feedId);
        if (feed != null && feed.isExpired()) {
            feeds.remove(feedId);
            return null;
        }
        return feed;
    }

    /** Closes and forgets the feed; false when there was none. */
    public synchronized boolean removeFeed(String feedId, String reason) {
        FeedController feed = feeds.remove(feedId);
        if (feed == null) {
            return false;
        }
        feed.close(reason, HttpServletResponse.SC_GONE);
        return true;
    }

    /** Closes every feed, when the session ends. */
    public void closeAll(String reason) {
        List<FeedController> all;
        synchronized (this) {
            all = new ArrayList<>(feeds.values());
            feeds.clear();
        }
        for (FeedController feed : all) {
            try {
                feed.close(reason, HttpServletResponse.SC_GONE);
            } catch (Throwable t) {
                LOG.error(t, "Error closing feed %s", feed.getFeedId());
            }
        }
    }

    /** Drops the expired feeds; called periodically by the session reaper. */
    public synchronized void reapExpired() {
        removeExpired();
    }

    private void removeExpired() {
        Iterator<FeedController> it = feeds.values().iterator();
        while (it.hasNext()) {
            if (it.next().isExpired()) {
                it.remove();
            }
        }
    }

    private static String newFeedId() {
        return UUID.randomUUID().toString();
    }
}
