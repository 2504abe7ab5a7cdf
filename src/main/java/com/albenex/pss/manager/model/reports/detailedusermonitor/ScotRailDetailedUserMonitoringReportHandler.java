/*
 * Produces a CSV report with one row per user, pairing a dock controller with the user's display
 * name for the job's system start-to-end window. doWriteReport wraps doReport with progress
 * messages, timing and marking the job ready. doReport opens the CSV writer and both repositories
 * together and writes the localized header. It then asks the report builder for the user list
 * inside the read-only repository's execution context and hands each user to the shared
 * row-writing service with a running count. The header order in writeColumnHeaders must match the
 * order in which values are added for each row.
 */
package com.albenex.pss.manager.model.reports.detailedusermonitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.ScotRailDetailedUserMonitorReport;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Report which lists users against their dock controllers.
 */
@Component
public class ScotRailDetailedUserMonitoringReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();
    /**
     * Shared helper that receives each data row together with the running count; the handler never
     * writes data rows to the CSV writer itself.
     */
    private final ReportHandlerService reportHandlerService;

    public ScotRailDetailedUserMonitoringReportHandler(EntityRepositoryFactory entityRepositoryFactory,
                                    AuditRepositoryFactory auditRepositoryFactory,
                                    @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
                                    ReportHandlerService reportHandlerService) {
        super(ReportType.SCOTRAIL_DETAILED_USER_MONITOR, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.reportHandlerService = reportHandlerService;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();

        doReport(job, reportDir, session);

        LOG.info("ScotRail Detailed User Monitoring report completed in %ss", (System.currentTimeMillis() - start) / 1000L);
        // CSV is the only format offered, and the job is marked ready only after doReport returns,
        // so an exception from doReport leaves the job not ready.
        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();
        return job;
    }

    public void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        // All three resources close when the block exits, in reverse order of opening, whether the
        // report finishes, fails or stops on cancellation.
        try (CSVWriter writer = createCsvWriter(reportDir, job);
             ReportRepository repo = entityRepositoryFactory.createReadOnly(ReportRepository.class);
             AuditReadRepository auditRepo = auditRepositoryFactory.createReadRepository()) {

            checkCancelled();

            writeColumnHeaders(writer);

            ScotRailDetailedUserMonitorReport detailedUserMonitoringReport = new ScotRailDetailedUserMonitorReport(auditRepo);

            MutableInt processed = new MutableInt();

            checkCancelled();

            // The builder gets the audit repository at construction and the entity repository's
            // context here, so it reads from both, while the time window comes from the job.
            List<ScotRailDetailedUserMonitorReport.ScotRailDetailedUserData> detailedUsers = repo.executeWithResult(context ->
                    detailedUserMonitoringReport.generateScotRailDetailedUserMonitorReport(
                            job.getSystemStartDateTime(), job.getSystemEndDateTime(), context));

            // Cancellation is checked before each row, so a stopped job keeps only the rows
            // written so far; an empty list still produces a file with just the header.
            for (ScotRailDetailedUserMonitorReport.ScotRailDetailedUserData user : detailedUsers) {
                checkCancelled();
                processed.increment();
                List<String> values = new ArrayList<>();

                values.add(user.dockController);
                values.add(user.userDisplayName);
                reportHandlerService.writeProcessedRows(session, writer, processed, values);
            }
            // Flushes rows still buffered in the writer before the final count is reported.
            writer.flush();
            session.progressChanged(null, "Processed " + processed + " rows...");
            repo.saveChanges();
        }
    }

    /**
     * Returns a fixed 1000 bytes whatever the job's range or the number of users.
     */
    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        // TODO: Take into account filters applied and select sensible multiplier for estimate.
        return 1000L;
    }

    /**
     * Header labels come from the server bundle, so their text follows its locale; there are two
     * columns, dock controller then user.
     */
    private void writeColumnHeaders(CSVWriter writer) {
        List<String> columnHeaders = new ArrayList<>();

        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailDetailedUserMonitoringDockController));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailDetailedUserMonitoringUser));

        writer.writeNext(columnHeaders.toArray(new String[0]));
    }
}
