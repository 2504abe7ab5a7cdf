/*
 * Writes a report job's in-memory state back to its locked stored row, adjusts its file-space
 * reservation to match, and notifies watchers afterwards. The finished-job audit entry is written
 * once, when the stored row was not finished but the incoming job is.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.report.ReportHelper;
import com.albenex.pss.manager.logic.report.ReportUpdateNotifier;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;

import org.springframework.stereotype.Component;

@Component
public class ReportUpdaterImpl implements ReportUpdater {
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final ReservationLogicHelper reservationLogicHelper;
    private final ReportUpdateNotifier reportUpdateNotifier;
    private final ReportHelper reportHelper;

    public ReportUpdaterImpl(EntityRepositoryFactory entityRepositoryFactory, ReservationLogicHelper reservationLogicHelper,
                             ReportUpdateNotifier reportUpdateNotifier, ReportHelper reportHelper) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.reservationLogicHelper = reservationLogicHelper;
        this.reportUpdateNotifier = reportUpdateNotifier;
        this.reportHelper = reportHelper;
    }

    @Override
    public ReportJob updateReportJob(ReportJob reportJob, AuditSession auditSession) {
        try (ReportRepository repo = entityRepositoryFactory.create(ReportRepository.class)) {
            // Read before the audit step can replace reportJob; null means the caller has no size
            // to keep.
            Long reportedSize = reportJob.getSize();
            ReportJob updatedJob = repo.getLocked(reportJob);

            boolean isUpdatedJobFinished = updatedJob.isFinished();
            boolean isSavedJobFinished = reportJob.isFinished();

            updatedJob.updateFrom(reportJob);

            // Compared against the stored state captured before updateFrom, so saving an already
            // finished job again does not log a second audit entry.
            if (!isUpdatedJobFinished && isSavedJobFinished) {
                reportJob = reportHelper.logAuditForFinishedReportJob(reportJob, updatedJob, auditSession);
            }

            // Copied into an effectively final variable so the lambda below can use it.
            ReportJob processedJob = reportJob;
            repo.execute(context -> {
                // Without a reported size, any reservation is released if the job returned by the
                // audit step has a size. With a reported size, a finished job's file-space object
                // is set to that size, and an unfinished job's reservation is left as it is.
                if (reportedSize == null) {
                    if (processedJob.getSize() != null) {
                        reservationLogicHelper.doUnreserveSpace(context, processedJob, false);
                    }
                } else {
                    if (processedJob.isFinished()) {
                        reservationLogicHelper.doUpdateFileSpaceObjectSize(context, processedJob, reportedSize);
                    }
                }
            });

            repo.saveChanges();
        }

        // Runs after the repository closes and returns the caller's job, possibly replaced by the
        // audit step, rather than the locked copy.
        reportUpdateNotifier.notifyOfUpdated(reportJob);

        return reportJob;
    }
}
