/*
 * Receives report job lifecycle events: errors, progress with a percentage and status message, and
 * the addition, update and deletion of jobs.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.model.reports.ReportJob;

public interface ReportUpdateNotifier {
    void notifyOfError(final Throwable error);

    void notifyOfProgressUpdated(final ReportJob reportJob, final Integer percentComplete, final String statusMsg);

    void notifyOfDeleted(final ReportJob reportJob);

    void notifyOfUpdated(final ReportJob reportJob);

    void notifyOfAdded(final ReportJob reportJob);
}
