/*
 * An unchangeable event that records which warning was added, updated or deleted and which of
 * those three it was. Its type string is "AppMonitorEvent/" followed by the enum name, for example
 * "AppMonitorEvent/WARNING_ADDED".
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.manager.clientserver.ServiceEvent;

/**
 * Event fired when the warnings of an AppMonitor change.
 */
public class AppMonitorUpdateEvent implements ServiceEvent
{

  private static final long serialVersionUID = -2551759694302316459L;

  public static enum EventType
  {
    WARNING_ADDED,
    WARNING_DELETED,
    WARNING_UPDATED
  }

  public final EventType eventType;
  public final Warning warning;

  public AppMonitorUpdateEvent(final EventType type, final Warning affectedWarning)
  {
    eventType = type;
    warning = affectedWarning;
  }

  /** {@inheritDoc} */
  @Override
  public String getType()
  {
    return "AppMonitorEvent" + '/' + eventType;
  }

  /** {@inheritDoc} */
  @Override
  public boolean canReplace(final ServiceEvent existingEvent)
  {
    // This event never claims to replace an earlier one.
    return false;
  }

  /** {@inheritDoc} */
  @Override
  public int minimumSpacingMillis()
  {
    // Zero asks for no minimum gap between deliveries.
    return 0;
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    // A null warning prints as "(null)" instead of a title.
    return getType() + " " + (warning == null ? "(null)" : warning.getTitle());
  }

}
