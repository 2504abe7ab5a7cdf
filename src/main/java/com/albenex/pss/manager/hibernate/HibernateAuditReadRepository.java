/*
 * Presents the read side of the audit-entry store as a thin adapter: every query method forwards
 * its arguments unchanged to the auditEntries DAO in the AuditHibernateThreadContext and returns
 * what that DAO returns. The void methods deliver their results through an argument, either by
 * streaming rows into a QueryResultProcessor or by filling in the AssignmentReport passed in. The
 * context is shared state, so all calls must come before close, and close shuts the context only
 * when this instance owns it.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditHibernateThreadContext;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.reports.devicefieldtrip.AuditFieldTripEvent;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReport;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.repositories.AuditReadRepository;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HibernateAuditReadRepository implements AuditReadRepository {
    private final AuditHibernateThreadContext context;
    /**
     * True when this repository owns the context and must close it; false when another holder
     * manages its lifetime.
     */
    private final boolean closeable;

    public HibernateAuditReadRepository(AuditHibernateThreadContext context, boolean closeable) {
        this.context = context;
        this.closeable = closeable;
    }

    @Override
    public void getDeviceFieldTripEntries(Date startDate, Date endDate, QueryResultProcessor<AuditFieldTripEvent> processor) {
        context.dao.auditEntries.getDeviceFieldTripEntries(startDate, endDate, processor);
    }

    @Override
    public Map<Long, AuditFieldTripEvent> getDeviceLatestFieldTripEvents(List<Long> batch, Date lookbackStart) {
        // The id batch and lookback start go straight through, and the map keyed by Long is the
        // DAO's own result.
        return context.dao.auditEntries.getDeviceLatestFieldTripEvents(batch, lookbackStart);
    }

    @Override
    public AssignmentReport.DeviceEvent getStartEventForDevice(Long deviceId, Date timestamp) {
        return context.dao.auditEntries.getStartEventForDevice(deviceId, timestamp);
    }

    @Override
    public void getAssignmentReportDeviceInFieldEvents(AssignmentReport report) {
        // Results are written into the supplied report rather than returned.
        context.dao.auditEntries.getAssignmentReportDeviceInFieldEvents(report);
    }

    @Override
    public void iterateAssignmentReportRows(AssignmentReport report) {
        // Like the in-field events call, this works only by changing the report object it is
        // given.
        context.dao.auditEntries.iterateAssignmentReportRows(report);
    }

    @Override
    public PagedSearchResults<AuditEntry> find(AuditEntryFilter baseFilter, AuditEntryDao.AuditOrder order, PagedSearchSpec searchSpec) {
        // The only paged query here: PagedSearchSpec selects the page, AuditOrder sets the sort,
        // and the DAO builds the PagedSearchResults.
        return context.dao.auditEntries.find(baseFilter, order, searchSpec);
    }

    @Override
    public AuditEntry findByBasestationIdAndEventType(Basestation local, AuditEntry.EventType eventType) {
        return context.dao.auditEntries.findByBasestationIdAndEventType(local, eventType);
    }

    @Override
    public int countNonVideoAuditEntries(Date startDate, Date endDate, AuditEntry.EventType eventType) {
        return context.dao.auditEntries.countNonVideoAuditEntries(startDate, endDate, eventType);
    }

    @Override
    public int countVideoAuditEntries(Date startDate, Date endDate, AuditEntry.EventType eventType) {
        return context.dao.auditEntries.countVideoAuditEntries(startDate, endDate, eventType);
    }

    @Override
    public void processEntriesWithLimitedCapacities(LocalDate startDate, LocalDate endDate, int maxSecondsForValidTrip, QueryResultProcessor<AuditEntry> processor) {
        // Takes LocalDate bounds, unlike the Date-based methods around it; maxSecondsForValidTrip
        // is passed through for the DAO to apply.
        context.dao.auditEntries.processEntriesWithLimitedCapacities(startDate, endDate, maxSecondsForValidTrip, processor);
    }

    @Override
    public void process(AuditEntryFilter filter, AuditEntryDao.AuditOrder order, PagedSearchSpec pageSpec, boolean fetchTranslations, QueryResultProcessor<AuditEntry> queryResultProcessor) {
        // Streaming counterpart of find: it takes the same filter, order and page spec, but
        // entries go to the processor, and fetchTranslations is forwarded untouched.
        context.dao.auditEntries.process(filter, order, pageSpec, fetchTranslations, queryResultProcessor);
    }

    @Override
    public List<AuditEntry> findDeviceAssignedEntries(Date startDate, Date endDate) {
        return context.dao.auditEntries.findDeviceAssignedEntries(startDate, endDate);
    }

    @Override
    public int countDevicesWithReportAuditEntries(Date startDate, Date endDate, AuditEntry.EventType[] ignoredEventTypes) {
        // Takes the same ignoredEventTypes array as findDeviceReportEntries, so one array can
        // drive both the count and the per-device rows.
        return context.dao.auditEntries.countDevicesWithReportAuditEntries(startDate, endDate, ignoredEventTypes);
    }

    @Override
    public void findDeviceReportEntries(Date startDate, Date endDate, Device device, AuditEntry.EventType[] ignoredEventTypes, QueryResultProcessor<AuditEntry> resultProcessor) {
        context.dao.auditEntries.findDeviceReportEntries(startDate, endDate, device, ignoredEventTypes, resultProcessor);
    }

    @Override
    public void processAll(long startVersionNumber, QueryResultProcessor<AuditEntry> processor) {
        // Streams every entry from startVersionNumber onward into the processor.
        context.dao.auditEntries.processAll(startVersionNumber, processor);
    }

    @Override
    public void close() {
        // Does nothing for a non-owning instance; once an owning instance has closed, any further
        // call goes to a closed context.
        if (closeable)
            context.close();
    }
}
