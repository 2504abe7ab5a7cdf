/*
 * Produces a CSV listing, for each user, a username, display name, RFID serial, camera assignment
 * and camera record value over the job's system date range. doWriteReport reports progress, times
 * doReport, and marks the job ready with CSV as its format. doReport writes the headers, then
 * streams rows from the user repository's callback. It counts each row in a shared counter and
 * passes the values to the report handler service for writing. After the stream ends it flushes,
 * reports the final row count and calls saveChanges on the repository.
 */
package com.albenex.pss.manager.model.reports.overviewusermonitor;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserRepository;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ScotRailOverviewUserMonitorReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();
    /**
     * Writes each row's values and receives the session and the running count with them.
     */
    private final ReportHandlerService reportHandlerService;

    public ScotRailOverviewUserMonitorReportHandler(EntityRepositoryFactory entityRepositoryFactory,
            AuditRepositoryFactory auditRepositoryFactory,
            @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
            ReportHandlerService reportHandlerService) {
        super(ReportType.SCOTRAIL_OVERVIEW_USER_MONITOR, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.reportHandlerService = reportHandlerService;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();
        // The session is passed through so that per-row writing can report progress during the
        // stream.
        doReport(job, reportDir, session);
        LOG.info("Northline Overivew User Monitoring report completed in %ss", (System.currentTimeMillis() - start) / 1000);
        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();
        return job;
    }

    /**
     * The writer is opened before the repository, so the repository is closed first when the block
     * exits.
     */
    public void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        try (CSVWriter writer = createCsvWriter(reportDir, job); PssUserRepository repo = entityRepositoryFactory.createReadOnly(PssUserRepository.class)) {
            checkCancelled();
            writeColumnHeaders(writer);
            // Incremented before each row is handed over, so the service sees a count that
            // includes the current row: 1 for the first row, 2 for the second, and so on.
            MutableInt processed = new MutableInt();
            checkCancelled();
            repo.overviewUserMonitorReport(job.getSystemStartDateTime(), job.getSystemEndDateTime(), row -> {
                processed.increment();
                List<String> values = new ArrayList<>();
                values.add(row.username);
                values.add(row.displayName);
                values.add(row.rfidSerial);
                // String.valueOf turns these two fields into text whatever their type, unlike the
                // three fields above, which are added as they are.
                values.add(String.valueOf(row.cameraAssignment));
                values.add(String.valueOf(row.cameraRecord));

                reportHandlerService.writeProcessedRows(session, writer, processed, values);

            });
            // Flushing here means every written row reaches the file before the final progress
            // message and saveChanges.
            writer.flush();
            // Concatenating the counter uses its string form, so the message reads, for example,
            // "Processed 42 rows...".
            session.progressChanged(null, "Processed " + processed + " rows...");
            repo.saveChanges();
        }
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        return 1000;
    }

    /**
     * These five headers must stay in the same order as the values added at each row in doReport.
     */
    private void writeColumnHeaders(CSVWriter writer) {
        List<String> columnHeaders = new ArrayList<>();
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDisplayName));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailOverviewUserMonitorRfidSerialNumber));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailOverviewUserMonitorCameraAssignment));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailOverviewUserMonitorCameraRecord));
        writer.writeNext(columnHeaders.toArray(new String[0]));
    }

}
