/*
 * Tracks which logic objects a client currently sees and turns changes into incremental list
 * events. createEvent requeries the full list on the first call and after triggerRequery;
 * otherwise it reports only ids that processChangedObjs marked modified or removed. visibleItems
 * keeps the last transfer object per id, so updates that produce an equal object are suppressed.
 * Change notifications run on the subscription executor and are ignored until the first
 * createEvent. With frozen set, changes only refresh objects already visible, never adding or
 * removing any. Shared state is guarded by the object's monitor, while getList runs outside it.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Logic object list subscription.
 *
 * @param <TId>   Type of Adto id
 * @param <TObj>  Type of logic object
 * @param <TAdto> Type of Adto
 */
public abstract class FeedLogicListSubscription<TId, TObj, TAdto> extends FeedLogicSubscription {
  private static final Log LOG = Log.makeLog();

  private final boolean frozen;

  private boolean requireQuery;
  private boolean captureDeltas;
  private final HashMap<TId, TAdto> visibleItems = new HashMap<TId, TAdto>();
  private final HashSet<TId> removedItems = new HashSet<TId>();
  private final HashSet<TId> modifiedItems = new HashSet<TId>();

  public FeedLogicListSubscription(CreateToken token, FeedController feed, boolean frozen) {
    super(token, feed);
    this.frozen = frozen;
    this.requireQuery = true;
  }

  protected abstract List<TObj> getList();

  protected abstract TId getId(TObj obj);

  protected abstract TId getIdFromAdto(TAdto adto);

  protected abstract boolean matchesFilter(TObj obj);

  protected abstract TAdto createAdto(TObj obj);

  protected abstract FeedEventAdto storeUpdatesInEvent(List<TAdto> statuses, List<TId> removedIds);

  @Override
  public FeedEventAdto createEvent() {
    LOG.trace("%s.createEvent(); query:%s", this.getClass().getSimpleName(), requireQuery);

    List<TAdto> adtoList = new ArrayList<>();
    List<TId> removedResults = new ArrayList<>();

    boolean query;
    synchronized (this) {
      query = requireQuery;
      requireQuery = false;
      captureDeltas = true;
      if (query) {
        modifiedItems.clear();
        // Every visible id is provisionally marked removed, and the rebuild takes back those still
        // returned. For visible {1,2} and a query returning 2 and 3, the event lists 2 and 3 as
        // statuses and 1 as removed.
        removedItems.addAll(visibleItems.keySet());
        visibleItems.clear();
      }
    }

    List<TObj> objList = null;
    if (query) {
      // The query runs outside the lock, so change processing can proceed meanwhile; ids it marks
      // are merged below.
      objList = getList();
    }

    synchronized (this) {
      // build a response from the freshly queried list
      if (objList != null) {
        for (TObj obj : objList) {
          if (matchesFilter(obj)) {
            TId id = getId(obj);
            TAdto adto = createAdto(obj);
            adtoList.add(adto);
            visibleItems.put(id, adto);
            removedItems.remove(id);
          }
        }
      }

      // add all modified items (including newly added)
      if (!modifiedItems.isEmpty()) {
        // skip items already included from the query
        if (!adtoList.isEmpty()) {
          for (TAdto adto : adtoList) {
            // An id that came back from the query is already in the list, so its delta entry is
            // dropped to avoid sending it twice.
            modifiedItems.remove(getIdFromAdto(adto));
          }
        }
        for (TId id : modifiedItems) {
          TAdto adto = visibleItems.get(id);
          if (adto != null) {
            adtoList.add(adto);
          }
        }
        modifiedItems.clear();
      }

      if (!removedItems.isEmpty()) {
        removedResults.addAll(removedItems);
        removedItems.clear();
      }

      if (!adtoList.isEmpty() || !removedResults.isEmpty()) {
        return storeUpdatesInEvent(adtoList, removedResults);
      }

      return null;
    }
  }

  public void objChanged(final TObj object) {
    objsChanged(List.of(object));
  }

  public void objsChanged(Collection<TObj> objects) {
    ExecutorService ex = getExecutor();
    if (ex != null && !ex.isShutdown()) {
      // Without a live executor the change is dropped silently.
      ex.execute(() -> processChangedObjs(objects));
    }
  }

  private synchronized void processChangedObjs(Collection<TObj> objects) {
    // deltas are only captured once the first event has been created
    if (!captureDeltas) {
      return;
    }

    boolean trigger = false;
    for (TObj obj : objects) {
      TId id = getId(obj);

      // Non-frozen: an object is kept while it matches the filter and removed once it stops
      // matching. Frozen: only ids already visible are refreshed, whatever the filter says.
      if ((frozen && visibleItems.containsKey(id)) ||
          (!frozen && matchesFilter(obj))) {
        TAdto adto = visibleItems.get(id);
        TAdto newAdto = createAdto(obj);

        // Relies on the transfer object's equals; an equal result neither marks the id nor
        // triggers an event.
        if (adto == null || !adto.equals(newAdto)) {
          LOG.trace("%s status %s; triggering event %s", this.getClass().getSimpleName(), (adto == null ? "added" : "updated"), newAdto);
          modifiedItems.add(id);
          visibleItems.put(id, newAdto);
          trigger = true;
        }
      } else {
        if (visibleItems.remove(id) != null) {
          // it must have been shown, so notify as removed
          LOG.trace("%s removed; triggering event", this.getClass().getSimpleName());
          modifiedItems.remove(id);
          removedItems.add(id);
          trigger = true;
        }
      }
    }
    if (trigger) {
      triggerEvent();
    }

  }

  protected synchronized void triggerRequery() {
    requireQuery = true;
    triggerEvent();
  }
}
