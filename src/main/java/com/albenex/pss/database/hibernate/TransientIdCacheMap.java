/*
 * Maps database ids to transient id objects held only by weak references, so the map never keeps
 * them alive. setTransientId, clearTransientId and getTransientId all lock on the instance. Map
 * entries whose referent has been collected are removed in batches, during every Nth
 * setTransientId. getTransientId can return null even for an id that was set, once its object has
 * been collected.
 */
package com.albenex.pss.database.hibernate;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map of database identifiers to transient identifier objects.
 * Entries are stored using weak references.
 * This class is thread-safe.
 */
public class TransientIdCacheMap
{
  /**
   * Lower bound on the number of puts between two clean-up passes.
   */
  private static final int MIN_CLEANUP_FREQUENCY = 100;

  private Map<Long, WeakReference<Object>> transientIdsByDatabaseId;
  /**
   * Puts left before the next clean-up pass. Only setTransientId decrements it.
   */
  private int cleanupCounter;

  public TransientIdCacheMap()
  {
    transientIdsByDatabaseId = new HashMap<>();
    cleanupCounter = MIN_CLEANUP_FREQUENCY;
  }

  /**
   * Assign the transient identifier for the given database identifier.
   * @param id              the database identifier
   * @param transientId     the transient identifier
   */
  public void setTransientId(final Long id, final Object transientId)
  {
    // The reference is created outside the lock to keep the critical section short.
    final WeakReference<Object> ref = new WeakReference<>(transientId);
    synchronized (this)
    {
      // With 100 puts per cycle, the hundredth put triggers cleanUp before it inserts. A put to an
      // existing id replaces the old reference.
      if (--cleanupCounter == 0)
      {
        cleanUp();
      }
      transientIdsByDatabaseId.put(id, ref);
    }
  }

  /**
   * Clear the transient identifier for the given database identifier.
   * @param id  the database identifier
   */
  public void clearTransientId(final Long id)
  {
    synchronized (this)
    {
      transientIdsByDatabaseId.remove(id);
    }
  }

  /**
   * Returns the transient identifier for the given database identifier.
   * @param id  the database identifier
   * @return  the transient identifier, or null if one is not currently in scope
   */
  public Object getTransientId(final Long id)
  {
    assert (id != null);

    final WeakReference<Object> ref;
    synchronized (this)
    {
      // Only the map lookup is locked. Dereferencing happens afterwards because the referent can
      // be collected at any time anyway.
      ref = transientIdsByDatabaseId.get(id);
    }

    if (ref == null)
    {
      return null;
    }

    return ref.get();
  }

  /**
   * Clean up garbage collected entries from the backing map.
   */
  private void cleanUp()
  {
    final Iterator<WeakReference<Object>> it = transientIdsByDatabaseId.values().iterator();
    while (it.hasNext())
    {
      final WeakReference<?> ref = it.next();
      if (ref.get() == null)
      {
        it.remove();
      }
    }

    // The next pass is due after as many puts as there are live entries, with at least 100.
    // Example: 250 live entries after a pass means the next pass comes after 250 puts. This keeps
    // clean-up cost proportional to growth.
    cleanupCounter = transientIdsByDatabaseId.size();
    if (cleanupCounter < MIN_CLEANUP_FREQUENCY)
    {
      cleanupCounter = MIN_CLEANUP_FREQUENCY;
    }
  }
}
