/*
 * Produces the estate overview report as a CSV file. doWriteReport posts progress, times the run
 * and delegates to doReport, then marks the job ready with CSV as its only format. doReport opens
 * the CSV writer, a read-only entity repository and an audit read repository together and writes a
 * localized header row. It then asks ScotRailEstateOverviewReport, built on the audit repository,
 * for one record per location over the job's system start and end times. Each record is written as
 * location, assigned count, minimum available and maximum available, with cancellation checked
 * before every stage and every row.
 */
package com.albenex.pss.manager.model.reports.estateoverview;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.ScotRailEstateOverviewReport;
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

import static com.albenex.pss.manager.model.reports.ReportJob.ReportFormat.CSV;

@Component
public class ScotRailEstateOverviewReportHandler extends ReportHandler
{
    private static final Log LOG = Log.makeLog();
    /**
     * Injected service that writes each data row together with the running row count and the
     * session.
     */
    private final ReportHandlerService reportHandlerService;

    public ScotRailEstateOverviewReportHandler(EntityRepositoryFactory entityRepositoryFactory,
            AuditRepositoryFactory auditRepositoryFactory,
            @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
            ReportHandlerService reportHandlerService)
    {
        // Registers this handler under SCOTRAIL_ESTATE_OVERVIEW; the repository factories and
        // uiBundle are held by ReportHandler and read later in doReport and writeColumnHeaders.
        super(ReportType.SCOTRAIL_ESTATE_OVERVIEW, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.reportHandlerService = reportHandlerService;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
    {
        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();
        doReport(job, reportDir, session);
        // Elapsed time is truncated to whole seconds by integer division, so a 1999 ms run logs
        // 1s.
        LOG.info("ScotRail Estate Overview report completed in %ss", ((System.currentTimeMillis() - start) / 1000));
        job.setAvailableFormats(CSV);
        job.reportReady();
        return job;
    }

    public void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
    {
        // The three resources close automatically in reverse order, so the writer is closed even
        // when a cancellation or a query failure escapes the block.
        try (CSVWriter writer = createCsvWriter(reportDir, job);
             ReportRepository repo = entityRepositoryFactory.createReadOnly(ReportRepository.class);
             AuditReadRepository auditRepo = auditRepositoryFactory.createReadRepository())
        {
            checkCancelled();
            writeColumnHeaders(writer);

            ScotRailEstateOverviewReport overviewTracker = new ScotRailEstateOverviewReport(auditRepo);
            var processed = new MutableInt();

            checkCancelled();
            // The whole result list is built inside executeWithResult using the repository's
            // context, and rows are written only after that call returns.
            List<ScotRailEstateOverviewReport.ScotRailEstateOverviewData> overviewData = repo.executeWithResult(context ->
                    overviewTracker.getScotRailEstateOverviewData(job.getSystemStartDateTime(), job.getSystemEndDateTime(), context));
            for(ScotRailEstateOverviewReport.ScotRailEstateOverviewData overview : overviewData)
            {
                checkCancelled();

                // The counter is incremented before the row is handed over, so the first row is
                // passed with a count of 1.
                processed.increment();
                List<String> values = new ArrayList<>();
                values.add(overview.location);
                values.add(String.valueOf(overview.numberAssigned));
                values.add(String.valueOf(overview.minAvailable));
                values.add(String.valueOf(overview.maxAvailable));

                reportHandlerService.writeProcessedRows(session, writer, processed, values);
            }

            writer.flush();
            // MutableInt prints its value, giving for example "Processed 12 rows..."; with no data
            // the file holds only the header row.
            session.progressChanged(null, "Processed " + processed + " rows...");
            repo.saveChanges();
        }
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session)
    {
        // Fixed estimate that does not depend on the job or its date range.
        return 1000;
    }

    private void writeColumnHeaders(CSVWriter writer)
    {
        List<String> columnHeaders = new ArrayList<>();
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailEstateOverviewDockController));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailEstateOverviewCamerasDrawn));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailEstateOverviewMinCamerasAvailable));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportScotRailEstateOverviewMaxCamerasAvailable));

        writer.writeNext(columnHeaders.toArray(new String[0]));
    }
}
