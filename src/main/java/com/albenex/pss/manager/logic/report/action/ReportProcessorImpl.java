/*
 * Accepts new report jobs: it checks that an audit session was given, stores the job with an audit
 * entry, then wakes the report thread and tells watchers the job was added. Scheduled runs also
 * link the job to its schedule and advance the schedule's next period end before the job is
 * stored. Cancellation also checks the session, then hands the job id to the report thread.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.report.ReportThread;
import com.albenex.pss.manager.logic.report.ReportUpdateNotifier;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportProvider;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.util.StringUtil;

import org.springframework.stereotype.Component;

@Component
public class ReportProcessorImpl implements ReportProcessor {
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final ReportThread reportThread;
    private final AuditLogic auditLogic;
    private final AuditEntriesReportProvider auditEntriesReportProvider;
    private final ReportUpdateNotifier reportUpdateNotifier;
    private final ScheduledReportUpdater scheduledReportUpdater;
    private final JsonSerializer jsonSerializer;

    public ReportProcessorImpl(EntityRepositoryFactory entityRepositoryFactory, ReportThread reportThread,
                               AuditLogic auditLogic, AuditEntriesReportProvider auditEntriesReportProvider,
                               ReportUpdateNotifier reportUpdateNotifier, ScheduledReportUpdater scheduledReportUpdater,
                               JsonSerializer jsonSerializer) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.reportThread = reportThread;
        this.auditLogic = auditLogic;
        this.auditEntriesReportProvider = auditEntriesReportProvider;
        this.reportUpdateNotifier = reportUpdateNotifier;
        this.scheduledReportUpdater = scheduledReportUpdater;
        this.jsonSerializer = jsonSerializer;
    }

    @Override
    public ReportJob processReportJob(ReportJob job, AuditSession auditSession) {
        validateAuditSession(auditSession);
        return addJob(job, auditSession);
    }

    @Override
    public ReportJob processReportJob(ReportJob job, AuditSession auditSession, ScheduledReport scheduledReport) {
        validateAuditSession(auditSession);
        // The schedule link is set before addJob, so the stored job carries it.
        job.setScheduledReport(scheduledReport);
        scheduledReportUpdater.updateScheduledReportNextPeriodEnd(scheduledReport, false);
        return addJob(job, auditSession);
    }

    /**
     * A null session throws RuntimeException before anything is stored, advanced or cancelled.
     */
    private void validateAuditSession(AuditSession auditSession) {
        if (auditSession == null) {
            throw new RuntimeException("auditSession is null");
        }
    }

    @Override
    public void cancelRunningReportJob(long jobId, AuditSession auditSession) {
        validateAuditSession(auditSession);
        reportThread.cancelRunningReport(jobId, auditSession);
    }

    /**
     * Returns the same instance it was given once the repository has added it. The audit entry is
     * logged before saveChanges, within the same repository scope.
     */
    private ReportJob addJob(ReportJob job, AuditSession auditSession) {
        try (ReportRepository reportRepository = entityRepositoryFactory.create(ReportRepository.class)) {
            reportRepository.add(job);

            // Audit-entries reports get a more detailed audit line: the job's JSON config is
            // turned into a filter and its description is recorded. An empty description uses the
            // no-filter template instead.
            if (job.getType() == ReportType.AUDIT_ENTRIES) {
                AuditEntryReportConfigAdto config = jsonSerializer.deserialize(job.getConfig(), AuditEntryReportConfigAdto.class);
                AuditEntryFilter.Builder builder = auditEntriesReportProvider.getFilterBuilder(config);
                String searchFilters = builder.createAuditString();
                if (StringUtil.isEmpty(searchFilters)) {
                    auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedReportJob(job), AuditTemplateType.REPORT_CREATE_NO_FILTER, job.getName());
                } else {
                    auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedReportJob(job), AuditTemplateType.REPORT_CREATE_FILTER, job.getName(), searchFilters);
                }
            } else {
                auditLogic.logAudit(AuditEntryBuilder.create(auditSession).withAffectedReportJob(job), AuditTemplateType.REPORT_CREATE_ADD_JOB, job.getName());
            }
            reportRepository.saveChanges();
        }

        // Runs after the repository has saved and closed, so the pending job is already stored
        // when the report thread is prompted.
        reportThread.checkForPendingJobs();

        // Watchers hear of the new job only after it has been saved and the thread prompted.
        reportUpdateNotifier.notifyOfAdded(job);

        return job;
    }
}
