/*
 * Declares audit-entry queries on top of the shared entity repository contract. Results come back
 * in three shapes: paged results from find, plain counts over a date range, and streaming reads
 * that give rows to a QueryResultProcessor instead of returning a collection. find and process
 * both take an AuditEntryDao.AuditOrder and a PagedSearchSpec to set ordering and paging. The
 * field-trip and start-event lookups take a caller-supplied Date rather than reading the clock
 * themselves.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.reports.devicefieldtrip.AuditFieldTripEvent;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReport;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public interface AuditEntryRepository extends EntityRepository<AuditEntry> {
  /**
   * Results are keyed by Long, one entry per key, so the ids in the collection passed in look up
   * the returned events.
   */
  Map<Long, AuditFieldTripEvent> getDeviceLatestFieldTripEvents(Collection<Long> deviceIds, Date now);

  PagedSearchResults<AuditEntry> find(AuditEntryFilter filter, AuditEntryDao.AuditOrder order, PagedSearchSpec searchSpec);

  AssignmentReport.DeviceEvent getStartEventForDevice(Long deviceId, Date now);

  /**
   * This count and the next one split entries of one event type between from and to into non-video
   * and video groups.
   */
  int countNonVideoAuditEntries(Date from, Date to, AuditEntry.EventType eventType);

  int countVideoAuditEntries(Date from, Date to, AuditEntry.EventType eventType);

  /**
   * Unlike find, this also takes a descending flag and returns nothing, so entries reach the
   * caller only through the processor.
   */
  void process(AuditEntryFilter filter, AuditEntryDao.AuditOrder order, PagedSearchSpec searchSpec, boolean descending, QueryResultProcessor<AuditEntry> processor);

  void getDeviceFieldTripEntries(Date from, Date to, QueryResultProcessor<AuditFieldTripEvent> processor);

  void evictAll();

  /**
   * This method and the next take the report itself and return nothing, so callers read any output
   * from that report.
   */
  void getAssignmentReportDeviceInFieldEvents(AssignmentReport report);

  void iterateAssignmentReportRows(AssignmentReport report);

  /**
   * Works on LocalDate bounds, unlike the Date bounds of the other range queries.
   */
  void processEntriesWithLimitedCapacities(LocalDate from, LocalDate to, int requiredCount, QueryResultProcessor<AuditEntry> processor);

  AuditEntry findByBasestationIdAndEventType(Basestation basestation, AuditEntry.EventType type);
}
