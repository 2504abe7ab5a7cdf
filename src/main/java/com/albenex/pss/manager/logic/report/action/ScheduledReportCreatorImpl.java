/*
 * Registers a new scheduled report. The report is first stored and audited inside one repository
 * session. The report scheduler is then asked to look for pending jobs, and finally the server
 * listeners are told about the addition. The audit entry depends on the report type: for
 * audit-entry reports, the stored JSON config is turned back into a filter so that its text can go
 * into the audit entry.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.report.ReportJobScheduler;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportProvider;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ScheduledReportRepository;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

@Component
public class ScheduledReportCreatorImpl implements ScheduledReportCreator {
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final ReportJobScheduler reportJobScheduler;
    private final PssServerListenerSet pssServerListenerSet;
    private final AuditLogger auditLogger;
    private final JsonSerializer jsonSerializer;
    private final AuditEntriesReportProvider auditEntriesReportProvider;

    public ScheduledReportCreatorImpl(EntityRepositoryFactory entityRepositoryFactory,
            ReportJobScheduler reportJobScheduler, PssServerListenerSet pssServerListenerSet,
            AuditLogger auditLogger, JsonSerializer jsonSerializer, AuditEntriesReportProvider auditEntriesReportProvider) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.reportJobScheduler = reportJobScheduler;
        this.pssServerListenerSet = pssServerListenerSet;
        this.auditLogger = auditLogger;
        this.jsonSerializer = jsonSerializer;
        this.auditEntriesReportProvider = auditEntriesReportProvider;
    }

    @Override
    public void addScheduledReportJob(ScheduledReport scheduledReport, AuditSession auditSession) {
        // A null report is rejected before any repository is opened, so nothing is written or
        // audited.
        if (scheduledReport == null) {
            throw new IllegalArgumentException("scheduledReport is null");
        }

        // Persisting comes first, so the repository block has already saved its changes and closed
        // by the time the scheduler checks for pending jobs and the listeners are fired.
        addScheduledReportToDbAndAudit(scheduledReport, auditSession);
        reportJobScheduler.checkForPendingScheduledJobs();
        pssServerListenerSet.fireScheduledReportJobAdded(scheduledReport);
    }

    private void addScheduledReportToDbAndAudit(ScheduledReport scheduledReport,
            AuditSession auditSession) {
        // Add, audit and save share this one repository; if deserialising the config or logging
        // the audit entry throws, saveChanges is never reached.
        try (ScheduledReportRepository repo = entityRepositoryFactory
                .create(ScheduledReportRepository.class)) {
            repo.add(scheduledReport);

            // Default template, used with an empty argument list for every report type other than
            // AUDIT_ENTRIES.
            AuditTemplateType templateType = AuditTemplateType.SCHEDULED_REPORT_CREATE;
            ArrayList<Object> args = new ArrayList<>();

            if (scheduledReport.getType() == ReportType.AUDIT_ENTRIES) {
                // The config is stored as JSON and is read back as an audit-entry report config
                // only to rebuild the filter and get its audit text.
                AuditEntryReportConfigAdto config = jsonSerializer.deserialize(scheduledReport.getConfig(),
                        AuditEntryReportConfigAdto.class);
                AuditEntryFilter.Builder builder = auditEntriesReportProvider.getFilterBuilder(config);
                String filterText = builder.createAuditString();

                // An empty filter text selects the no-filter template with no arguments; any other
                // text selects the filters template with that text as its single argument.
                if (StringUtil.isEmpty(filterText)) {
                    templateType = AuditTemplateType.SCHEDULED_REPORT_CREATE_NO_FILTER;
                } else {
                    templateType = AuditTemplateType.SCHEDULED_REPORT_CREATE_FILTERS;
                    args.add(filterText);
                }
            }

            auditLogger.log(new AuditEntryBuilder().withAuditSession(auditSession), templateType,
                    args.toArray());

            repo.saveChanges();
        }
    }
}
