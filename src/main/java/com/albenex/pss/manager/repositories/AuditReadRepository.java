/*
 * Read-only queries over audit entries used for reports: device field trips, user assignment
 * reports, paged searches and counts by date range and event type. Several methods return nothing
 * and instead push each row to a QueryResultProcessor callback, so callers handle results one at a
 * time rather than receiving a list. Closeable's close is redeclared without IOException, so
 * callers using try-with-resources need no catch.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.reports.devicefieldtrip.AuditFieldTripEvent;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReport;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;

import java.io.Closeable;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface AuditReadRepository extends Closeable {
    /**
     * Results arrive through the processor only; the method itself returns nothing.
     */
    void getDeviceFieldTripEntries(Date startDate, Date endDate, QueryResultProcessor<AuditFieldTripEvent> auditFieldTripEventQueryResultProcessor);
    /**
     * Returns a map keyed by device id, built from the given list of device ids and a start date.
     */
    Map<Long, AuditFieldTripEvent> getDeviceLatestFieldTripEvents(List<Long> deviceIds, Date startDate);
    AssignmentReport.DeviceEvent getStartEventForDevice(Long deviceId, Date date);
    void getAssignmentReportDeviceInFieldEvents(AssignmentReport assignmentReport);
    void iterateAssignmentReportRows(AssignmentReport assignmentReport);
    /**
     * Returns one page of matching entries, with the page chosen by spec and the sort by order.
     */
    PagedSearchResults<AuditEntry> find(AuditEntryFilter filter, AuditEntryDao.AuditOrder order, PagedSearchSpec spec);
    AuditEntry findByBasestationIdAndEventType(Basestation basestation, AuditEntry.EventType eventType);
    int countNonVideoAuditEntries(Date startDate, Date endDate, AuditEntry.EventType eventType);
    int countVideoAuditEntries(Date startDate, Date endDate, AuditEntry.EventType eventType);
    /**
     * Takes LocalDate bounds, unlike the Date bounds used by the other date-range methods, and
     * streams matches to the processor.
     */
    void processEntriesWithLimitedCapacities(LocalDate localStartDate, LocalDate localEndDate, int capacity, QueryResultProcessor<AuditEntry> queryResultProcessor);
    void process(AuditEntryFilter filter, AuditEntryDao.AuditOrder order, PagedSearchSpec spec, boolean ignoreDisplaySettings, QueryResultProcessor<AuditEntry> processor);
    List<AuditEntry> findDeviceAssignedEntries(Date startDate, Date endDate);
    /**
     * Counts devices rather than entries, for any of the given event types.
     */
    int countDevicesWithReportAuditEntries(Date startDate, Date endDate, AuditEntry.EventType[] eventTypes);
    void findDeviceReportEntries(Date startDate, Date endDate, Device device, AuditEntry.EventType[] eventTypes, QueryResultProcessor<AuditEntry> deviceReportEntryProcessor);

    /**
     * Passes every audit entry for one base station id to the processor.
     */
    void processAll(long basestationId, QueryResultProcessor<AuditEntry> auditEntryProcessor);

    @Override
    void close();
}
