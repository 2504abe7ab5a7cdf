/*
 * Repository for charge entries that backs two battery reports. Neither report method returns a
 * value: one gives rows to a processor, and the other works through the report object passed in.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.reports.battery.LimitedBatteryCapacityReport;

import java.time.LocalDate;

public interface ChargeEntryRepository extends EntityRepository<ChargeEntry> {
  /**
   * Rows in the from–to range reach the caller only through the processor. The four int arguments
   * are named for minimum high and low battery counts and thresholds.
   */
  void highSelfDischargeReport(LocalDate from, LocalDate to, int minFromHighBatteries, int minToLowBatteries, int highBatteryThreshold, int lowBatteryThreshold, QueryResultProcessor<ChargeEntry> processor);

  void getLimitedBatteryCapacityReportEvents(LimitedBatteryCapacityReport report, int limit);
}
