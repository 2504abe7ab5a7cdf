/*
 * Turns a bandwidth profile into the rate allowed for a priority at a moment in time. setProfile
 * installs or clears the profile and invalidates the cache. getBitsPerMillisecond then picks the
 * first matching entry by priority, weekday and time of day, and keeps it for one priority until
 * the next whole minute. It logs only when the chosen entry changes.
 */
package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile.Entry;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.Calendar;

public class RateLimitEvaluator
{
  public static final int NO_LIMIT = Integer.MAX_VALUE;
  private static final Log LOG = Log.makeLog();

  private final String logAs;
  private VdsRateLimitProfile profile;
  private boolean configured;
  private int cachedPriority;
  private Entry cachedEntry;
  private long cacheValidUntil;

  public RateLimitEvaluator(String logAs)
  {
    this.logAs = logAs;
  }

  public boolean limiting()
  {
    return profile != null;
  }

  public void setProfile(VdsRateLimitProfile profile)
  {
    // A null profile, no entries, or a single entry at Integer.MAX_VALUE all mean unlimited, so
    // limiting() then returns false.
    if ((profile == null) || (profile.entries == null) || (profile.entries.length == 0) || ((profile.entries.length == 1) && (profile.entries[0].maxRateKpbs == Integer.MAX_VALUE)))
    {
      if (logAs != null)
      {
        // Logs on the first call or on a switch from limited to unlimited, so repeated identical
        // updates stay quiet.
        if ((!configured) || (this.profile != null))
        {
          LOG.info("%s No bandwidth rule configured", logAs);
        }
      }
      this.profile = null;
    }
    else
    {
      if (logAs != null)
      {
        if ((!configured) || (this.profile == null))
        {
          LOG.info("%s Configured bandwidth rule", logAs);
        }
      }

      this.profile = profile;
    }
    configured = true;
    flushCache();
  }

  public int getBitsPerMillisecond(int priority, long now)
  {
    if (profile == null)
    {
      return NO_LIMIT;
    }

    if ((priority != cachedPriority) || (cacheValidUntil < now))
    {
      // for this priority the result is cached until the next whole-minute boundary
      cachedPriority = priority;
      // Rounds up to a multiple of 60000 ms, so now=125000 gives 180000, and a call exactly on a
      // boundary keeps that same instant.
      cacheValidUntil = (((now + 59999) / 60000) * 60000);
      Entry newEntry = findEntryForPriorityAndTime(priority, now);
      if (!ObjectUtil.areEqual(newEntry, cachedEntry))
      {
        cachedEntry = newEntry;
        if (logAs != null)
        {
          if (newEntry == null)
          {
            LOG.info("%s Rate limit does not apply", logAs);
          }
          else
          {
            LOG.info("%s Rate limiting to %skbit/s [%x,%02d:%02d->%02d:%02d]", logAs, newEntry.maxRateKpbs, newEntry.daysOfWeek, newEntry.startTime / 3600, (newEntry.startTime / 60) % 60,
              newEntry.endTime / 3600, (newEntry.endTime / 60) % 60);
          }
        }
      }
    }

    // One kbit/s is one bit per millisecond, so the rate passes through unchanged, with negative
    // values clamped to 0.
    return Math.max(0, (cachedEntry == null) ? NO_LIMIT : cachedEntry.maxRateKpbs);
  }

  private Entry findEntryForPriorityAndTime(int priority, long now)
  {
    int secondOfDay;
    int dayOfWeek;
    if ((profile == null) || (profile.entries == null))
    {
      return null;
    }

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(now);
    secondOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);
    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    for (Entry e : profile.entries)
    {
      if (priority < e.minPriority)
      {
        continue;
      }
      // Shift binds tighter than &, so this tests bit DAY_OF_WEEK of the mask: Sunday is bit 1,
      // Saturday bit 7, and Monday to Friday is 0x7C.
      if ((1 << dayOfWeek & e.daysOfWeek) == 0)
      {
        continue;
      }
      // Times are seconds since local midnight, start inclusive and end exclusive, and the first
      // entry in array order that matches wins.
      if ((secondOfDay >= e.startTime) && (secondOfDay < e.endTime))
      {
        return e;
      }
    }
    return null;
  }

  private void flushCache()
  {
    cacheValidUntil = 0;
  }
}
