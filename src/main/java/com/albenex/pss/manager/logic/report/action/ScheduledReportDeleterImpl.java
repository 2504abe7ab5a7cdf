/*
 * Removes scheduled reports and trims their old report jobs. To delete a scheduled report, it
 * loads the report and its report jobs through repositories that share one outer context. It then
 * stamps a deletion time, hands the jobs to the report deleter, writes an audit entry, saves once
 * and notifies server listeners. Purging repeatedly fetches a small batch of reports beyond the
 * ones to keep and deletes each batch under the system audit session until none are returned.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.manager.repositories.ScheduledReportRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ScheduledReportDeleterImpl implements ScheduledReportDeleter {
    private final Log log;

    private final EntityRepositoryFactory entityRepositoryFactory;
    private final ReportDeleter reportDeleter;
    private final AuditLogic auditLogic;
    private final PssServerListenerSet serverListenerSet;

    public ScheduledReportDeleterImpl(FactoriesConfiguration.LogFactory logFactory,
            EntityRepositoryFactory entityRepositoryFactory,
            ReportDeleter reportDeleter, AuditLogic auditLogic, PssServerListenerSet serverListenerSet) {
        this.log = logFactory.create(ScheduledReportDeleter.class);
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.reportDeleter = reportDeleter;
        this.auditLogic = auditLogic;
        this.serverListenerSet = serverListenerSet;
    }

    @Override
    public void deleteScheduledReport(ScheduledReport scheduledReport, AuditSession auditSession) {
        // Both repositories come from this shared-context factory, so the deletion time set below
        // is saved by the single saveChanges call on the factory rather than by either repository.
        try (EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext sharedContextFactory = entityRepositoryFactory
                .toFactoryWithSharedOuterContext(true)) {
            try (ScheduledReportRepository scheduledReportRepo = sharedContextFactory
                    .create(ScheduledReportRepository.class);
                    ReportRepository reportRepo = sharedContextFactory
                            .create(ReportRepository.class)) {
                // The caller's object is replaced by the instance this repository returns; the
                // deletion time is set on that instance, and the listener later receives it.
                scheduledReport = scheduledReportRepo.get(scheduledReport);

                List<ReportJob> attachedReports = reportRepo.getForScheduledReport(scheduledReport);

                // Mark the scheduled report as deleted before removing its reports
                scheduledReport.setDeletionTime(new Date());

                reportDeleter.deleteReportJobs(attachedReports, auditSession);

                // TODO: Log name on the removed
                // scheduled report
                auditLogic.logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
                        AuditTemplateType.SCHEDULED_REPORT_DELETE);

                // Listeners are fired only after saveChanges returns, so an exception while saving
                // leaves them unnotified.
                sharedContextFactory.saveChanges();
                serverListenerSet.fireScheduledReportJobDeleted(scheduledReport);
            }
        }
    }

    @Override
    public void deleteOldReports(ScheduledReport scheduledReport) {
        // Keeps as many of the latest reports as the scheduled report's own maxOldReports value
        // and discards the returned count.
        deleteOldReports(scheduledReport, scheduledReport.getMaxOldReports());
    }

    @Override
    public int deleteOldReports(ScheduledReport scheduledReport, int retainLatestNReports) {
        int deleteBatchSize = 20;
        int nDeleted = 0;

        // Each pass opens a fresh read-only repository, fetches at most 20 purgeable reports and
        // closes it before deleting. The loop ends only when a fetch comes back empty, so it
        // relies on deleted reports no longer being returned. For example, 45 purgeable reports
        // are deleted in batches of 20, 20 and 5, the next fetch is empty, and 45 is returned.
        while (true) {
            List<ReportJob> deletables;
            try (ReportRepository reportRepo = entityRepositoryFactory.createReadOnly(ReportRepository.class)) {
                deletables = reportRepo.getForScheduledReportPurge(scheduledReport, retainLatestNReports,
                        deleteBatchSize);

                if (deletables.isEmpty()) {
                    break;
                }
            }

            log.info("Clearing %s old reports from ScheduledReport '%s'",
                    deletables.size(), scheduledReport.getName());

            reportDeleter.deleteReportJobs(deletables, AuditSession.SYSTEM);
            nDeleted += deletables.size();
        }
        return nDeleted;
    }
}
