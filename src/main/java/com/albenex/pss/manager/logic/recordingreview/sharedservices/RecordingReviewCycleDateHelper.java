/*
 * Works out the dates of the next recording review cycle from a cycle configuration and the
 * current cycle. The start is moved forward from the current cycle's scheduled end to the
 * configured weekday or day of the month, and the end is that start plus the configured frequency.
 * Any whole cycles already in the past are then skipped, and both dates are cut to midnight in the
 * system zone. The static helpers do not use the logger and can be called on their own.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleConfigAdto;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.stereotype.Component;

@Component
public class RecordingReviewCycleDateHelper {
 
  private final Log log;
    
  /**
   * The logger is used only for the warning raised when past cycles are skipped.
   */
  public RecordingReviewCycleDateHelper(FactoriesConfiguration.LogFactory logFactory) {
    this.log = logFactory.create(RecordingReviewCycleDateHelper.class);
  }
  


  /**
   * The returned cycle's end was after the current time when it was compared. An
   * IllegalStateException is thrown if the config gives a cycle of zero or negative length, for
   * example a WEEKLY frequency of 0, which asks for 0 days.
   */
  public ReviewCycle computeNextReviewCycle(RecordingReviewCycleConfig recordingReviewCycleConfig, ReviewCycle currentCycle) {
    // Compute the next cycle start date (Java Date)
    int startDay = getStartDay(recordingReviewCycleConfig.cycleType, recordingReviewCycleConfig.startDayOfWeek, recordingReviewCycleConfig.startDayOfMonth);
    // The current cycle's scheduled end is the anchor, and for DAILY it becomes the new start
    // unchanged.
    Date cycleStart = computeNextCycleStartDate(currentCycle.getScheduledEnd(), recordingReviewCycleConfig.cycleType, startDay);
    
    // Compute the next cycle end date (Java Date)
    Date cycleEnd = computeNextCycleEndDate(cycleStart, recordingReviewCycleConfig.cycleType, recordingReviewCycleConfig.cycleFrequency);

    Date now = DateUtil.getNow();
    // Checking once before the loop makes a config that cannot advance fail at once instead of
    // looping.
    if (!cycleEnd.after(cycleStart)) {
      throw new IllegalStateException(String.format("Computed a non-positive cycle duration (start=%s, end=%s) for config: %s",
            cycleStart, cycleEnd, recordingReviewCycleConfig));
    }

    int skipped = 0;
    // This caps the catch-up, so a distant clock or a very short cycle cannot loop without bound.
    final int MAX_SKIP = 10_000;
    // Example: DAILY with frequency 2, start S and end S+2, with now at S+5. The first pass gives
    // S+2 to S+4, which is still not after now, and the second gives S+4 to S+6, so skipped is 2.
    while (!cycleEnd.after(now)) {
      
      if (++skipped > MAX_SKIP) {
        throw new IllegalStateException("Exceeded maximum cycle catch-up iterations.");
      }
      
      // Catch-up cycles are chained end to start with no re-alignment to the start day.
      cycleStart = cycleEnd;
      Date nextCycleEnd = computeNextCycleEndDate(
          cycleStart, 
          recordingReviewCycleConfig.cycleType, 
          recordingReviewCycleConfig.cycleFrequency);

      // Each step is checked again because the end is recomputed from a new start.
      if (!nextCycleEnd.after(cycleStart)) {
        throw new IllegalStateException(String.format("Cycle catch-up failed to advance (start=%s, end=%s) for config: %s",
            cycleStart, nextCycleEnd, recordingReviewCycleConfig));
      }

      cycleEnd = nextCycleEnd;
    }

    if (skipped > 0) {
      log.warn("Server was behind by %d cycle(s); advancing directly to cycle starting %s",
          skipped, cycleStart);
    }
    
    // Truncate to date part:
    cycleStart = truncateToStartOfDay(cycleStart);
    // Truncation comes after the comparison with now, so an end later today is kept even though
    // its truncated value is midnight today.
    cycleEnd = truncateToStartOfDay(cycleEnd);
    
    // Create the new Review Cycle:
    return new ReviewCycle(cycleStart, cycleEnd);
  }

  
  /**
   * startDate is moved forward to the configured day using the DateUtil helpers. For WEEKLY,
   * startDay is an ISO weekday from 1 (Monday) to 7 (Sunday), and DayOfWeek.of throws for any
   * value outside that range.
   */
  public static Date computeNextCycleStartDate(Date startDate, RecordingReviewCycleConfigAdto.CycleType cycleType, int startDay) {
    if (startDate == null) {
      throw new IllegalArgumentException("startDate cannot be null");
    }

    return switch (cycleType) {
      case DAILY -> startDate; // The cycle start is simply the current cycle end date
      
      case WEEKLY -> {
        DayOfWeek startDayOfWeek = DayOfWeek.of(startDay);
        yield DateUtil.getNearestNextDayOfWeek(startDate, startDayOfWeek);
      }
      
      case MONTHLY -> DateUtil.getNearestNextDayOfMonth(startDate, startDay);
    };
  }


  public static Date computeNextCycleEndDate(Date startDate, RecordingReviewCycleConfigAdto.CycleType cycleType, int cycleFrequency) {
    if (startDate == null) {
      throw new IllegalArgumentException("startDate cannot be null");
    }

    return switch (cycleType) {
      // DAILY treats a frequency of 0 as one day, and WEEKLY multiplies by 7, so a frequency of 2
      // gives 14 days. All three use the JVM default zone and locale.
      case DAILY   -> DateUtil.nDaysAfter(startDate,   cycleFrequency == 0 ? 1 : cycleFrequency, TimeZone.getDefault(), Locale.getDefault());
      case WEEKLY  -> DateUtil.nDaysAfter(startDate,  cycleFrequency * 7, TimeZone.getDefault(), Locale.getDefault());
      case MONTHLY -> DateUtil.nMonthsAfter(startDate, cycleFrequency,     TimeZone.getDefault(), Locale.getDefault());
    };
  }
  
  /**
   * Selects which configured day the start alignment uses; the 0 returned for DAILY is never read,
   * because DAILY ignores startDay.
   */
  public static int getStartDay(RecordingReviewCycleConfigAdto.CycleType cycleType, int startDayOfWeek, int startDayOfMonth) {
    return switch (cycleType) {
      case DAILY   -> 0;               // No start day for daily cycles
      case WEEKLY  -> startDayOfWeek;  // WEEKLY uses startDayOfWeek;  MONTHLY uses startDayOfMonth
      case MONTHLY -> startDayOfMonth;
    };
  }

  /** Truncates a Date to the start of the day in the system default zone. */
  public static Date truncateToStartOfDay(Date date) {
    if (date == null) {
      throw new IllegalArgumentException("Date cannot be null");
    }
    
    // This is the same default zone the DateUtil calls above get through TimeZone.getDefault(), so
    // the midnight here falls on their calendar day.
    ZoneId zone = ZoneId.systemDefault();
    return Date.from(
            date.toInstant()
            .atZone(zone)
            .toLocalDate()
            .atStartOfDay(zone)
            .toInstant());
  }
  
      
}
