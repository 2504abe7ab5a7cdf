/*
 * Keeps the set of active warnings in insertion order, keyed by semantic key, and tells listeners
 * about every change. All access to the map is synchronized on the monitor. Adding a warning whose
 * key is already present replaces the stored one and keeps the old id. Each add, update and delete
 * builds an event on the callback executor. That event goes to the registered listeners, and then
 * logicListeners is asked to refresh the warning count. After shutdown, additions are ignored and
 * both listeners and warnings are dropped.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class AppMonitor
{

  /**
   * A copy-on-write list, because listeners are iterated on executor threads outside the monitor
   * lock while add and remove calls may run at the same time.
   */
  private final CopyOnWriteArrayList<AppMonitorUpdateListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Active warnings, keyed by their semantic key, in insertion order.
   */
  private final Map<WarningSemanticKey, Warning> warnings;

  private final Executor callbackExecutor;

  private final PssServerListenerSet logicListeners;

  public AppMonitor(final Executor callbackExecutor, final PssServerListenerSet logicListeners)
  {
    warnings = new LinkedHashMap<>();
    this.callbackExecutor = callbackExecutor;
    this.logicListeners = logicListeners;
  }

  /**
   * Add a warning to the list.
   *
   * <p>If there is already a warning with the same semantic key,
   * we overwrite it but update the lastReportedDate
   */
  public synchronized void addWarning(final Warning warning)
  {
    if (!shuttingDown)
    {
      // put returns the value previously stored under the key: null means a new warning, anything
      // else an update. Replacing a key in a LinkedHashMap keeps its original position in the
      // order.
      Optional.ofNullable(warnings.put(warning.getSemanticKey(), warning))
          .ifPresentOrElse((existingWarning) -> updatedExistingWarning(warning, existingWarning),
                           () -> addedNewWarning(warning));
    }
  }

  private void addedNewWarning(final Warning warning)
  {
    // A brand-new warning resets last-reported to its own raise date.
    warning.setLastReportedDate(warning.getRaiseDate());
    fireAppMonitorWarningAdded(warning);
  }

  private void updatedExistingWarning(final Warning newWarning,
                                      final Warning existingWarning)
  {
    // The replacement takes over the old id, so getWarning(id) still finds it. Its last-reported
    // date moves to now, while its raise date stays the replacement's own.
    newWarning.setId(existingWarning.getId());
    newWarning.setLastReportedDate(DateUtil.getNow());
    fireAppMonitorWarningUpdated(newWarning);
  }

  public synchronized Warning clearWarning(final Warning warning)
  {
    // An absent key returns null and fires no event.
    if (warnings.containsKey(warning.getSemanticKey()))
    {
      final Warning removedWarning = warnings.remove(warning.getSemanticKey());
      fireAppMonitorWarningDeleted(removedWarning);
      return removedWarning;
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns true if the internal warning list contains a warning with similar
   * properties to warning supplied.
   */
  public synchronized boolean hasWarning(final Warning template)
  {
    // Matches either by semantic key or by equals against any stored warning. For example,
    // ExportFailWarning.template(jobId) equals any stored export warning with the same job id.
    return warnings.containsKey(template.getSemanticKey())
        || warnings.containsValue(template);
  }

  /**
   * @return Returns the warning matching this ID, or {@code null}.
   */
  public synchronized Warning getWarning(final long id)
  {
    // A linear scan that returns the first match in insertion order.
    return this.warnings.values().stream()
        .filter(e -> e.getId() == id)
        .findFirst().orElse(null);
  }

  /**
   * Returns all warnings.
   */
  public synchronized Collection<Warning> getWarnings()
  {
    // Returns a copy, so callers can iterate without holding the lock while the map keeps
    // changing.
    return new ArrayList<>(warnings.values());
  }

  /**
   * Returns number of currently active warnings.
   */
  public synchronized int getWarningCount()
  {
    return warnings.size();
  }

  /**
   * Returns whether we have any unread Warnings.
   */
  public synchronized boolean hasUnreadWarnings()
  {
    // Calling getWarnings from here is fine because synchronized locks are reentrant on the same
    // monitor.
    return getWarnings().stream().anyMatch(w -> !w.isRead());
  }

  public synchronized void warningRead(final Warning warning)
  {
    // Only an unread argument is acted on. It and the stored warning under its key, which may be a
    // different instance, are both marked read. An update fires only if a stored warning exists.
    if (!warning.isRead())
    {
      warning.setRead(true);
      Optional.ofNullable(warnings.get(warning.getSemanticKey()))
          .ifPresent((w) ->
          {
            w.setRead(true);
            fireAppMonitorWarningUpdated(w);
          });
    }
  }

  public void addUpdateListener(final AppMonitorUpdateListener listener)
  {
    listeners.add(listener);
  }

  public void removeUpdateListener(final AppMonitorUpdateListener listener)
  {
    listeners.remove(listener);
  }

  private void fireAppMonitorWarningAdded(final Warning warning)
  {
    // Listeners run later on the executor, outside the lock, so they may see the map in a newer
    // state than the event describes.
    callbackExecutor.execute(() ->
    {
      AppMonitorUpdateEvent event = new AppMonitorUpdateEvent(
          AppMonitorUpdateEvent.EventType.WARNING_ADDED, warning);
      listeners.forEach((l) -> l.appMonitorEvent(event));
      logicListeners.fireAppWarningNotificationCount();
    });
  }

  private void fireAppMonitorWarningUpdated(final Warning warning)
  {
    callbackExecutor.execute(() ->
    {
      AppMonitorUpdateEvent event = new AppMonitorUpdateEvent(
          AppMonitorUpdateEvent.EventType.WARNING_UPDATED, warning);
      listeners.forEach((l) -> l.appMonitorEvent(event));
      logicListeners.fireAppWarningNotificationCount();
    });
  }

  private void fireAppMonitorWarningDeleted(final Warning warning)
  {
    callbackExecutor.execute(() ->
    {
      AppMonitorUpdateEvent event = new AppMonitorUpdateEvent(
          AppMonitorUpdateEvent.EventType.WARNING_DELETED, warning);
      listeners.forEach((l) -> l.appMonitorEvent(event));
      logicListeners.fireAppWarningNotificationCount();
    });
  }

  public synchronized void shutdown()
  {
    // The flag is set first so later addWarning calls do nothing. Callbacks already queued find no
    // listeners but still call logicListeners.
    shuttingDown = true;
    listeners.clear();
    warnings.clear();
  }

  private boolean shuttingDown = false;

}
