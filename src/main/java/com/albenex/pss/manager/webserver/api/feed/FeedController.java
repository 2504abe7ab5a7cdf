/*
 * Holds the subscriptions of one client feed and numbers both them and the event sets it builds.
 * Subclasses decide how events are delivered through triggerEvent and when the feed expires
 * through isExpired. Each added subscription gets a fresh id and triggers an event.
 * constructFeedEventData asks every given subscription to put its event into a set made by
 * createFeedEvent. Closing is one-way: the first close marks the feed closed and closes and drops
 * every subscription, and later calls return at once. Methods that change or search the
 * subscription list are synchronized on the controller.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.MediaSessionId;
import com.albenex.pss.manager.webserver.api.ServerStateSubscription;
import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FeedController {
  private static final Log LOG = Log.makeLog();

  private final Logic logic;
  protected final String feedId;
  /**
   * Starts at 1 and only grows. addSubscription and renumberSubscription share it, so ids are not
   * reused within one feed until the int wraps.
   */
  private int nextSubscriptionId = 1;
  protected List<FeedSubscription> subscriptions = new ArrayList<>();
  protected int nextEventId = 1;
  protected boolean closed;

  public FeedController(Logic logic, String feedId) {
    this.logic = logic;
    this.feedId = feedId;
  }

  public String getFeedId() {
    return feedId;
  }

  public Logic logic() {
    return logic;
  }

  public CreateFeedResponseAdto setupFeed(boolean serverStateSubscription, PssVisit visit) {
    CreateFeedResponseAdto response = new CreateFeedResponseAdto(getFeedId());
    if (serverStateSubscription) {
      // Built through FeedLogicSubscription.create, so it is registered as a server listener
      // before it is added; a null visit passes a null client bundle.
      ServerStateSubscription subscription = FeedLogicSubscription.create(token -> new ServerStateSubscription(token, this, logic, visit != null ? visit.getClientBundle() : null));
      addSubscription(subscription);
      response.serverStateSubscriptionId = subscription.getId();
    }
    return response;
  }

  public static void processMgroups(String mgroup, MediaSessionId sessionId, Logic logic) {
    if (sessionId != null) {
      // The group string is split on commas, so "a,b" touches two ids; without a session id
      // nothing is touched.
      String[] mgroupIds = mgroup.split(",");
      MediaResourceStore resourceStore = logic.getMediaResourceStore();
      resourceStore.touch(sessionId, mgroupIds);
    }
  }

  protected void constructFeedEventData(List<FeedSubscription> subscriptions, FeedEventSetAdto<FeedEventAdto> eventSet) {
    for (FeedSubscription subscription : subscriptions) {
      try {
        subscription.addToEventSet(eventSet);
      } catch (Throwable t) {
        // A failing subscription is logged and skipped, so the others still contribute to the same
        // event set.
        LOG.error(t, "error constructing feed event data for %s", subscription.getClass());
      }
    }
  }

  protected FeedEventSetAdto<FeedEventAdto> createFeedEvent() {
    FeedEventSetAdto<FeedEventAdto> eventSet = new FeedEventSetAdto<>();

    eventSet.id = nextEventId;
    // Event ids cycle from 1 to 99: after 5 comes 5 % 99 + 1 = 6, and after 99 comes 99 % 99 + 1 =
    // 1. nextId tells the client which id follows.
    nextEventId = (nextEventId % 99) + 1;
    eventSet.nextId = nextEventId;

    return eventSet;
  }

  public void extend(long feedExtensionTimeMs) {
  }

  public synchronized void close(String reason, int status) {
    if (closed) {
      return;
    }
    LOG.info("%s.close() %s %s", feedId, reason, status);
    closed = true;
    clearSubscriptions();
  }

  public synchronized void clearSubscriptions() {
    for (FeedSubscription subscription : subscriptions) {
      subscription.close();
    }
    subscriptions.clear();
  }

  public synchronized int addSubscription(FeedSubscription subscription) {
    int subscriptionId = nextSubscriptionId++;
    subscription.setId(subscriptionId);
    subscriptions.add(subscription);
    triggerEvent();
    return subscriptionId;
  }

  public synchronized void renumberSubscription(FeedSubscription subscription) {
    int subscriptionId = nextSubscriptionId++;
    subscription.setId(subscriptionId);
  }

  public synchronized void removeSubscriptions(List<Integer> subscriptionIds) {
    Iterator<FeedSubscription> it = subscriptions.iterator();
    while (it.hasNext()) {
      FeedSubscription sub = it.next();
      if (subscriptionIds.contains(sub.getId())) {
        // Removing through the iterator keeps the loop valid; each removed subscription is then
        // closed, so it stops listening.
        it.remove();
        sub.close();
      }
    }
  }

  public synchronized <T extends FeedSubscription> T findSubscription(int subscriptionId, Class<T> cls) {
    for (FeedSubscription sub : subscriptions) {
      if (sub.getId() == subscriptionId) {
        // The first id match decides the result: a subscription of another class yields null, not
        // a further search.
        return cls.isInstance(sub) ? cls.cast(sub) : null;
      }
    }
    return null;
  }

  public abstract void triggerEvent();

  public abstract boolean isExpired();
}
