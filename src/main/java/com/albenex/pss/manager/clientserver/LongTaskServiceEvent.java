/*
 * An immutable progress record for a client-side long-running task, tagged with a task id and one
 * of four phases. The static factories are the only way to build one, and each decides which
 * optional fields are filled: starting sets min, max and current; progress sets only current;
 * complete sets an optional error and no numbers; warning sets an error and current. A null
 * Integer getter means that phase did not supply the value.
 */
package com.albenex.pss.manager.clientserver;

/**
 * A service event reporting the progress of a long-running client task.
 *
 */

public class LongTaskServiceEvent implements ServiceEvent
{  
  private static final long serialVersionUID = 9100817275726856475L;

  public static enum Event { STARTING, PROGRESSING, COMPLETE, WARNING }

  final private long clientTaskId;
  final private Event event;
  final private String statusMsg;
  final private Throwable error;
  /**
   * Boxed so that phases which report no value hold null rather than 0.
   */
  final private Integer minValue;
  final private Integer maxValue;
  final private Integer currentValue;

  private LongTaskServiceEvent(long clientTaskId, Event event, String statusMsg, Throwable error, Integer minValue, Integer maxValue, Integer currentValue)
  {
    this.clientTaskId = clientTaskId;
    this.event = event;
    this.statusMsg = statusMsg;
    this.error = error;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.currentValue = currentValue;
  }

  @Override
  public String getType()
  {
    // Appends the phase, as in "LongTaskServiceEvent/PROGRESSING", so each phase has its own type
    // string.
    return "LongTaskServiceEvent/" + event;
  }

  @Override
  public boolean canReplace(ServiceEvent existingEvent)
  {
    // Never reports that it can replace an existing event, whatever that event's type or task.
    return false;
  }

  @Override
  public int minimumSpacingMillis()
  {
    // Zero: no minimum gap is requested between events of this kind.
    return 0;
  }

  /**
   * The int arguments are autoboxed, so STARTING events always have all three values set.
   */
  public static LongTaskServiceEvent starting(long clientTaskId, String statusMsg, int minValue, int maxValue, int currentValue)
  {
    return new LongTaskServiceEvent(clientTaskId, Event.STARTING, statusMsg, null, minValue, maxValue, currentValue);
  }

  public static LongTaskServiceEvent progress(long clientTaskId, String statusMsg, int currentValue)
  {
    return new LongTaskServiceEvent(clientTaskId, Event.PROGRESSING, statusMsg, null, null, null, currentValue);
  }

  public static LongTaskServiceEvent complete(long clientTaskId, String statusMsg, Throwable error)
  {
    // Leaves all three numeric fields null.
    return new LongTaskServiceEvent(clientTaskId, Event.COMPLETE, statusMsg, error, null, null, null);
  }

  public static LongTaskServiceEvent warning(long clientTaskId, String warningMsg, Throwable error, int currentValue)
  {
    return new LongTaskServiceEvent(clientTaskId, Event.WARNING, warningMsg, error, null, null, currentValue);
  }

  @Override
  public String toString()
  {
    // Omits the error and the numeric values.
    return String.format("LongTaskServiceEvent for %s: Event=%s, msg='%s'", clientTaskId, event, statusMsg);
  }

  public long getClientTaskId()
  {
    return clientTaskId;
  }

  public Event getEvent()
  {
    return event;
  }

  public String getStatusMsg()
  {
    return statusMsg;
  }

  public Throwable getError()
  {
    return error;
  }

  public Integer getMinValue()
  {
    return minValue;
  }

  public Integer getMaxValue()
  {
    return maxValue;
  }

  public Integer getCurrentValue()
  {
    return currentValue;
  }
}
