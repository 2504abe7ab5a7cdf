/*
 * Retries one report job. Inside one repository scope it resets the job for retry, removes its
 * report directory and releases its reserved file space, then saves. After that it logs a retry
 * audit, asks the report thread to check for pending jobs and notifies listeners of the update. A
 * file-store lock failure ends the call early with only an error log.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.report.ReportHelper;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.logic.report.ReportUpdateNotifier;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.util.Log;

import org.springframework.stereotype.Component;

@Component
public class ReportRetrierImpl implements ReportRetrier {
    private static final Log LOG = Log.makeLog();
    private final ReportThread reportThread;
    private final ReportHelper reportHelper;
    private final ReportUpdateNotifier reportUpdateNotifier;
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final AuditLogic auditLogic;
    private final ReservationLogicHelper reservationLogicHelper;

    public ReportRetrierImpl(
            ReportThread reportThread,
            ReportHelper reportHelper,
            ReportUpdateNotifier reportUpdateNotifier,
            EntityRepositoryFactory entityRepositoryFactory,
            AuditLogic auditLogic,
            ReservationLogicHelper reservationLogicHelper
    ) {
        this.reportThread = reportThread;
        this.reportHelper = reportHelper;
        this.reportUpdateNotifier = reportUpdateNotifier;
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.auditLogic = auditLogic;
        this.reservationLogicHelper = reservationLogicHelper;
    }

    @Override
    public void retryReportJob(ReportJob job, AuditSession auditSession) {
        try (ReportRepository repo = this.entityRepositoryFactory.createOuter(ReportRepository.class, true)) {
            ReportJob currentJob = repo.get(job);
            // The reset happens before cleanup and is saved together with the space release at
            // saveChanges.
            currentJob.prepareForRetry();
            if (currentJob.getFileSpace() != null) {
                this.reportHelper.deleteAndUnreserveReportDir(currentJob, true);
                repo.execute(context -> reservationLogicHelper.doUnreserveSpace(context, currentJob, true));
            }
            repo.saveChanges();
        } catch (FileStoreLockException e) {
            LOG.error("Couldn't retry report job - failed to acquire lock on file");
            // Returning here skips the audit, the pending-job check and the notification, so a
            // failed retry is neither audited nor announced.
            return;
        }
        // The audit and the notification use the caller's job object rather than the re-read
        // currentJob, and they run after the repository has been closed.
        this.auditLogic.logAudit(
                new AuditEntryBuilder().withAuditSession(auditSession).withAffectedReportJob(job),
                AuditTemplateType.REPORT_RETRY, job.getName()
        );
        // This check runs only after the reset and space release have been saved.
        this.reportThread.checkForPendingJobs();
        this.reportUpdateNotifier.notifyOfUpdated(job);
    }
}
