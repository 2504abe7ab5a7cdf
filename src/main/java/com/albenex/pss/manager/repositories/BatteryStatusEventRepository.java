/*
 * Repository for battery status events whose one query gives the events between two LocalDate
 * bounds to a QueryResultProcessor instead of returning a list.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.BatteryStatusEvent;

import java.time.LocalDate;

public interface BatteryStatusEventRepository extends EntityRepository<BatteryStatusEvent> {
  void processBatteryStatusEvents(LocalDate from, LocalDate to, QueryResultProcessor<BatteryStatusEvent> processor);
}
