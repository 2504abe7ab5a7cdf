/*
 * Deletes report jobs one at a time, each in its own repository scope. For each job it first
 * removes the report directory and releases the reserved file space, then re-reads the job with
 * getLocked, merges the current state into that copy and audits it as deleted or finished. A
 * FileStoreLockException on a job is logged and that job is skipped. Deletion notifications go out
 * only after the whole batch has been handled.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.report.ReportHelper;
import com.albenex.pss.manager.logic.report.ReportUpdateNotifier;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ReportDeleterImpl implements ReportDeleter {
    private static final Log LOG = Log.makeLog();
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final ReportHelper reportHelper;
    private final ReportUpdateNotifier reportUpdateNotifier;
    private final ReservationLogicHelper reservationLogicHelper;

    public ReportDeleterImpl(
            EntityRepositoryFactory entityRepositoryFactory,
            ReportHelper reportHelper,
            ReportUpdateNotifier reportUpdateNotifier,
            ReservationLogicHelper reservationLogicHelper
    ) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.reportHelper = reportHelper;
        this.reportUpdateNotifier = reportUpdateNotifier;
        this.reservationLogicHelper = reservationLogicHelper;
    }

    @Override
    public int deleteReportJobs(List<ReportJob> jobs, AuditSession auditSession) {
        // Counts jobs that got past file cleanup, including jobs with no file space; a job that
        // throws FileStoreLockException before the increment is not counted.
        int deletedFilesCount = 0;
        List<ReportJob> updatedJobs = new ArrayList<>();
        for (ReportJob job : jobs) {
            // A separate repository per job means a lock failure on one job skips only that job,
            // and try-with-resources closes the repository either way.
            try (ReportRepository repo = this.entityRepositoryFactory.createOuter(ReportRepository.class, true)) {
                ReportJob currentJob = repo.get(job);
                if (currentJob.getFileSpace() != null) {
                    this.reportHelper.deleteAndUnreserveReportDir(currentJob, false);
                    // Space release runs inside the repository's execute context and is saved
                    // before the job is re-read below.
                    repo.execute(context -> this.reservationLogicHelper.doUnreserveSpace(context, currentJob, true));
                    repo.saveChanges();
                }
                deletedFilesCount++;
                ReportJob updatedJob = repo.getLocked(currentJob);
                // These flags are read before updateFrom, because updateFrom then changes
                // updatedJob from currentJob.
                boolean isUpdatedJobDeleted = updatedJob.isDeleted();
                boolean isUpdatedJobFinished = updatedJob.isFinished();
                boolean isCurrentJobFinished = currentJob.isFinished();
                updatedJob.updateFrom(currentJob);
                // If the stored copy is not yet deleted, a deletion audit is logged. If it is
                // already deleted and unfinished while currentJob is finished, a finished audit is
                // logged. In any other case no audit is logged.
                if (!isUpdatedJobDeleted) {
                    updatedJob = this.reportHelper.logAuditForDeletedReportJob(currentJob, updatedJob, auditSession);
                } else if (!isUpdatedJobFinished && isCurrentJobFinished) {
                    updatedJob = this.reportHelper.logAuditForFinishedReportJob(currentJob, updatedJob, auditSession);
                }
                updatedJobs.add(updatedJob);
                repo.saveChanges();
            } catch (FileStoreLockException e) {
                LOG.info("Couldn't delete report. " + e.getMessage());
            }
        }

        // Notification waits until every job has been handled, and it sends the copies returned by
        // the audit calls, not the jobs passed in.
        updatedJobs.forEach(this.reportUpdateNotifier::notifyOfDeleted);
        return deletedFilesCount;
    }
}
