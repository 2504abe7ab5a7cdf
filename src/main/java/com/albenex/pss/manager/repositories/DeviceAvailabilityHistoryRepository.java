/*
 * Repository for device availability history whose report query gives records between two Date
 * bounds to a QueryResultProcessor rather than returning them.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;

import java.util.Date;

public interface DeviceAvailabilityHistoryRepository extends EntityRepository<DeviceAvailabilityHistory> {
  void deviceAvailabilityReport(Date startDate, Date endDate, QueryResultProcessor<DeviceAvailabilityHistory> processor);
}
