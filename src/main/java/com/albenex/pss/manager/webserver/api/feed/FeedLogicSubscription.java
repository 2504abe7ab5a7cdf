/*
 * Base for subscriptions that listen to server events and contribute one feed event per update.
 * Instances come from create, which builds the object with a token only this class can make and
 * then registers it as a server listener; close unregisters it. addToEventSet stores the event
 * under the subscription's id. setId resets the first-event flag, so a renumbered subscription
 * again sends at least an empty event.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;

import java.util.concurrent.ExecutorService;
import java.util.function.Function;

public abstract class FeedLogicSubscription implements PssServerListener, FeedSubscription {
  protected final FeedController feed;
  private final ExecutorService executor;
  private boolean sentEvent;
  private int id;

  protected FeedLogicSubscription(CreateToken token, FeedController feed) {
    this.feed = feed;
    this.executor = feed.logic().feedsLogic().getSubscriptionExecutorService();
  }

  /**
   * The private constructor lets only this class make tokens, so subclass constructors that demand
   * one can be reached only through create.
   */
  public static class CreateToken {
    private CreateToken() {
    }
  }

  protected void register() {
    feed.logic().addServerListener(this);
  }

  public static <R extends FeedLogicSubscription> R create(Function<CreateToken, R> supplier) {
    R subscription = supplier.apply(new CreateToken());
    subscription.register();
    return subscription;
  }

  @Override
  public void addToEventSet(FeedEventSetAdto<FeedEventAdto> eventSet) {
    // The first update always sends an event (empty if nothing changed); later updates skip empty ones.
    FeedEventAdto adto = createEvent();
    if (!sentEvent) {
      if(adto == null) {
        adto = new FeedEventAdto.Empty();
      }
      sentEvent = true;
    }
    if (adto != null) {
      eventSet.data.put(id, adto);
    }
  }

  public void triggerEvent() {
    feed.triggerEvent();
  }

  public abstract FeedEventAdto createEvent();

  public ExecutorService getExecutor() {
    return executor;
  }

  @Override
  public void setId(int id) {
    this.id = id;
    this.sentEvent = false;
  }

  @Override
  public int getId() {
    return this.id;
  }

  @Override
  public void close() {
    feed.logic().removeServerListener(this);
  }
}
