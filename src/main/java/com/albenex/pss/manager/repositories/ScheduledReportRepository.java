package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportType;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

/**
 * Repository for scheduled report definitions.
 */
public interface ScheduledReportRepository extends EntityRepository<ScheduledReport> {

    /**
     * Gets this ScheduledReport given the result repository call from another database
     */
    ScheduledReport get(ScheduledReport other);

    /**
     * Gets the next pending ScheduledReport
     */
    ScheduledReport getNextPending(LocalDateTime pendingDate, LocalDateTime backlogThreshold);

    /**
     * Finds all ScheduledReports
     */
    List<ScheduledReport> findAll();

    /**
     * Finds all ScheduledReports of the specified types
     */
    List<ScheduledReport> findAllOfType(Collection<ReportType> types);

    /**
     * Persists a new ScheduledReport
     */
    void add(ScheduledReport report);

    /**
     * Gets a ScheduledReport by its ID
     */
    ScheduledReport getById(long scheduledReportId);

}
