/*
 * Base class for monitor warnings. Each instance gets a fixed code, level and raise time, plus an
 * id from a counter shared by all warnings. It also carries mutable state: a read flag, a
 * last-reported date, a log text and a markdown flag. Subclasses add a title, a description and
 * suggestions, and may override the semantic key that decides which stored warning a new one
 * replaces.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractWarning implements Warning, Serializable
{

  private static final long serialVersionUID = -2178499963593741404L;

  private static final AtomicLong ID_COUNTER = new AtomicLong();

  public AbstractWarning(Warning.WarningCode code)
  {
    // Warnings created without an explicit level default to NORMAL.
    this(code, WarningLevel.NORMAL);
  }

  /**
   * Constructor used when the warning level is known in advance.
   */
  public AbstractWarning(Warning.WarningCode code, Warning.WarningLevel level)
  {
    // The counter is static and atomic, so warnings built on different threads still get distinct
    // ids, starting at 1. setId can later overwrite this id.
    this.internalId = ID_COUNTER.incrementAndGet();
    this.code = code;
    this.level = level;
    this.raiseDate = DateUtil.getNow();
    // A fresh warning counts as reported at the moment it was raised.
    this.lastReportedDate = raiseDate;
  }

  @Override
  public long getId()
  {
    return internalId;
  }

  @Override
  public void setId(final long id)
  {
    this.internalId = id;
  }


  @Override
  public Warning.WarningCode getWarningCode()
  {
    return code;
  }

  @Override
  public Warning.WarningLevel getWarningLevel()
  {
    return level;
  }

  @Override
  public boolean isRead()
  {
    return read;
  }

  @Override
  public void setRead(final boolean read)
  {
    this.read = read;
  }

  @Override
  public Date getRaiseDate()
  {
    return raiseDate;
  }

  @Override
  public Date getLastReportedDate()
  {
    return lastReportedDate;
  }

  @Override
  public void setLastReportedDate(final Date date)
  {
    this.lastReportedDate = date;
  }

  @Override
  public String getLog()
  {
    return log;
  }

  public boolean hasLog()
  {
    // True only when some log text has been set that StringUtil does not consider empty.
    return StringUtil.isNotEmpty(log);
  }

  public void setLog(final String log)
  {
    this.log = log;
  }

  @Override
  public boolean isNowResolved()
  {
    // Base warnings never report themselves as resolved.
    return false;
  }

  @Override
  public boolean isMarkdown()
  {
    return isMarkdown;
  }

  @Override
  public void setIsMarkdown(final boolean isMarkdown)
  {
    this.isMarkdown = isMarkdown;
  }

  @Override
  public String toString()
  {
    return "\tAbstractWarning{\n\t"
        + "internalId=" + internalId + ",\n\t"
        + "code=" + code + ",\n\t"
        + "level=" + level + ",\n\t"
        + "raiseDate=" + raiseDate + ",\n\t"
        + "lastReportedDate=" + lastReportedDate + ",\n\t"
        + "read=" + read + ",\n\t"
        + "log='" + log + "',\n\t"
        + "isMarkdown=" + isMarkdown + "\n\t"
        + "}";
  }

  private long internalId;
  private final Warning.WarningCode code;
  private final Warning.WarningLevel level;
  private final Date raiseDate;
  private Date lastReportedDate;
  private boolean read = false;
  private String log;
  private boolean isMarkdown = false;

  @Override
  public WarningSemanticKey getSemanticKey()
  {
    // By default the key is built from the warning code and this instance. Subclasses that need
    // other identity rules override this.
    return WarningSemanticKey.withCodeAndClass(getWarningCode(), this);
  }

}
