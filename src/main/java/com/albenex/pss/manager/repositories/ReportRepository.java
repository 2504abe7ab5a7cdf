package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.reports.ReportJob;

import java.util.List;
import java.util.Map;

/**
 * Repository for report jobs, covering lookup, pending processing and purging.
 */
public interface ReportRepository extends EntityRepository<ReportJob> {

    /**
     * Finds all ReportJobs in the system.
     */
    List<ReportJob> find();

    /**
     * Finds all ReportJobs owned by the given filespace or its dependants (optional)
     */
    List<ReportJob> find(FileSpace search, int flags, ObjectIdCriteria criteria);

    /**
     * Gets the ReportJob with the given ID
     */
    ReportJob get(long id);

    /**
     * Gets this ReportJob given the result repository call from another database
     */
    ReportJob get(ReportJob otherDb);

    /**
     * Gets the next pending ReportJob for processing.
     */
    ReportJob getNextPending();

    /**
     * Gets the next completed ReportJob for purging given the interval
     */
    ReportJob getAutopurgeCandidate(final int seconds);

    /**
     * Returns the Report Job instance if it hasn't been updated
     */
    ReportJob getLocked(ReportJob otherDb);

    /**
     * Adds a ReportJob to the database
     */
    void add(ReportJob job);

    /**
     * Finds the last generated ReportJob for each ScheduledReport.
     */
    Map<Long, ReportJob> getLatestReportJobsForScheduledReports();

    /**
     * Gets all the ReportJobs for a ScheduledReport
     */
    List<ReportJob> getForScheduledReport(ScheduledReport scheduledReport);

    /**
     * Gets enough ReportJobs to fill a page (less than or equal to the limit)
     */
    List<ReportJob> getForScheduledReportPurge(ScheduledReport sr, int limit, int offset);
}
