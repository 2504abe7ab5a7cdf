/*
 * Produces the bulk user export as one CSV: a header row whose columns depend on the job's JSON
 * config, then one row per user streamed from a read-only user repository. doWriteReport times the
 * run, hands off to doReport, then marks the job ready with CSV as its only format. doReport owns
 * the repository and the CSV writer for the whole run. It passes each built row, with a shared row
 * counter, to ReportHandlerService. The header builder and the row builder must add columns in the
 * same order, with the BLE column gated by the same config flag in both.
 */
package com.albenex.pss.manager.model.reports.userexport;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.PssUserRepository;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.UserExportReportConfigAdto;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/** Report handler for bulk user exports. */
@Component
public class UserExportReportHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();

    private final JsonSerializer jsonSerializer;
    private final ReportHandlerService reportHandlerService;

    public UserExportReportHandler(
            EntityRepositoryFactory entityRepositoryFactory,
            AuditRepositoryFactory auditRepositoryFactory,
            @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
            JsonSerializer jsonSerializer,
            ReportHandlerService reportHandlerService) {
        super(ReportType.USER_EXPORT, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.jsonSerializer = jsonSerializer;
        this.reportHandlerService = reportHandlerService;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session)
            throws IOException {
        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();
        doReport(job, reportDir, session);
        LOG.info("Videos report completed in %ss", (System.currentTimeMillis() - start) / 1000L);
        job.setAvailableFormats(ReportJob.ReportFormat.CSV); // Only CSV
        job.reportReady();
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        // Fixed estimate; neither the job nor the session is consulted.
        return 1000L;
    }

    private void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session)
            throws IOException {

        // Both resources are closed when the block exits, including when cancellation or the query
        // throws, so the writer is closed after its final flush.
        try (
                PssUserRepository repo = entityRepositoryFactory.createReadOnly(
                        PssUserRepository.class);
                CSVWriter writer = createCsvWriter(reportDir, job);
        ) {
            checkCancelled();

            UserExportReportConfigAdto config = jsonSerializer.deserialize(job.getConfig(),
                    UserExportReportConfigAdto.class);

            writeColumnHeaders(writer, config);
            MutableInt processed = new MutableInt();
            checkCancelled();
            // Each callback call receives one row from the repository query. processed is a
            // MutableInt because the lambda cannot reassign a local, and the same instance goes to
            // writeProcessedRows and is read for the final progress message.
            repo.userExportReport(row -> {
                processed.increment();

                List<String> values = new ArrayList<>();
                values.add(row.username);
                values.add(row.displayName);
                // The password column is always written empty, which keeps the later cells aligned
                // with the password header.
                values.add(""); // blank password
                values.add(row.state.name());
                values.add(PssUserOrGroup.joinRfidIds(row.rfidIds));
                if (config.showBle) {
                    values.add(row.hostMacAddress);
                }
                // Every role name becomes its own cell, so a user with three roles fills three
                // trailing cells under the single roles header, and rows can differ in width.
                values.addAll(row.rolenames);

                reportHandlerService.writeProcessedRows(session, writer, processed, values);
            });
            writer.flush();
            session.progressChanged(null, "Processed " + processed + " rows...");
        }
    }

    private void writeColumnHeaders(CSVWriter writer, UserExportReportConfigAdto config) {
        List<String> columnHeaders = new ArrayList<>();
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUsername));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDisplayName));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUserExportPassword));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportState));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUserExportRfid));
        if (config.showBle) {
            columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUserExportBleMacAddress));
        }
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportUserExportRoles));
        writer.writeNext(columnHeaders.toArray(new String[0]));
    }
}
