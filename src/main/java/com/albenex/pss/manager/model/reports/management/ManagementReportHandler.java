/*
 * Produces the management overview report for a job. It asks ManagementReportGeneratorFactory for
 * a generator over the job's start and end times, runs all its queries, then writes the result as
 * CSV. The data file receives a title, the start and end dates with an inclusive day count, and
 * the report time; the main file receives a header row and one row of sixteen figures.
 * Cancellation is checked before and after the queries, progress is reported before each phase,
 * and the job is marked ready with CSV as its only format.
 */
package com.albenex.pss.manager.model.reports.management;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ManagementReportHandler extends ReportHandler
{
    private final static Log LOG = Log.makeLog();

    /**
     * Used only to size the storage estimate from the site count.
     */
    private final VdsLogic vdsLogic;
    private final ManagementReportGeneratorFactory managementReportGeneratorFactory;

    public ManagementReportHandler(EntityRepositoryFactory entityRepositoryFactory, AuditRepositoryFactory auditRepositoryFactory,
            @Qualifier("ServerBundle") UiBundle.Accessor uiBundle, VdsLogic vdsLogic, ManagementReportGeneratorFactory managementReportGeneratorFactory)
    {
        super(ReportType.MANAGEMENT, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.vdsLogic = vdsLogic;
        this.managementReportGeneratorFactory = managementReportGeneratorFactory;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
    {
        session.progressChanged(null, "Initialising...");
        // Cancellation is checked here and again after generate returns, not during the queries
        // themselves.
        checkCancelled();

        ManagementReportGenerator reportGenerator = managementReportGeneratorFactory.create(job.getSystemStartDateTime(),
                job.getSystemEndDateTime());

        // Every repository query runs inside generate, before any file is opened, so if a query
        // throws, no CSV writer has been created yet.
        ManagementReport report = reportGenerator.generate();

        checkCancelled();
        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();

        doReport(report, job, reportDir);

        // The elapsed time covers only the CSV writing, in whole seconds: 2,500 ms logs as 2.
        LOG.info("Management overview report completed in %ss", (System.currentTimeMillis() - start) / 1000);

        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();

        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session)
    {
        // The estimate adds 400 bytes per site to a fixed 6,900, so 3 sites give 8,100; the long
        // literals keep the multiplication in long arithmetic.
        return 6900L + vdsLogic.getSiteManager().getSiteCount() * 400L;
    }

    private void doReport(ManagementReport report, ReportJob job, ReportFileStore reportDir) throws IOException
    {
        try (CSVWriter writer = createCsvWriter(reportDir, job))
        {
            try (CSVWriter dataWriter = createCsvDataWriter(reportDir, job))
            {
                // Dates are converted to the server's local date, so the printed dates and the day
                // count follow server time rather than the raw instants.
                LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
                LocalDate endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());

                dataWriter.writeNext(new String[]
                {
                    uiBundle.getString(UiBundle.Key.ReportManagementTitle)
                });
                dataWriter.writeNext(new String[]
                {
                    uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(startDate)
                });
                // The day count includes both ends: a range from the 1st to the 3rd gives until()
                // = 2, printed as 3 days.
                dataWriter.writeNext(new String[]
                {
                    uiBundle.getString(UiBundle.Key.ReportEndDate) + ":",      formatCsvDate(endDate),
                    "(" + (startDate.until(endDate, ChronoUnit.DAYS) + 1) + " " + uiBundle.getString(UiBundle.Key.ReportDays) + ")"
                });

                dataWriter.writeNext(new String[]
                {
                    uiBundle.getString(UiBundle.Key.ReportManagementReportTime) + ":"     , uiBundle.formatTime(job.getReportTime())
                });

                // Passed to getBytesAsString with each byte total to match the MB columns; 1024 *
                // 1024 = 1,048,576.
                final double megaBytes = 1024.0 * 1024.0;

                writeColumnHeaders(writer);
                // Values must stay in the same order as writeColumnHeaders. That order is
                // recordings (count, length, size, average length, average size), media items
                // (count, length, size), manual and policy deletions, incidents, exports, active
                // operators, active devices, quality test failures and device key exports;
                // reordering either side misaligns the columns.
                writer.writeNext(new String[]
                {
                    "" + report.getNumberOfRecordings(),            getLengthAsString(                  report.getLengthOfRecordings())
                    ,              getBytesAsString(                      report.getTotalRecordingStorageSize() , megaBytes),    getLengthAsString(                  report.getAverageRecordingDuration())
                    ,              getBytesAsString(                      report.getAverageRecordingSize() , megaBytes), ""+                     report.getTotalNumberOfVideos()
                    ,          getLengthAsString(                  report.getTotalLengthOfVideos()     )
                    ,              getBytesAsString(                      report.getTotalStorageSizeOfVideos() , megaBytes),""+           report.getNumberOfFootageDeletionRequests()
                    ,              ""+              report.getNumberOfFileDeletedByPolicy(), ""+           report.getNumberOfIncidents()
                    ,  ""+                     report.getNumberOfExportJobs()        , ""+                        report.getNumberOfActiveDeviceOperators()
                    ,""+           report.getNumberOfActiveDevices()    , ""+                     report.getNumberOfVideoFailsQualityTest()
                    , ""+                      report.getNumberOfDeviceKeyExport()
                });
            }
        }
    }

    /**
     * Header labels come from the server bundle: sixteen columns, grouped as recordings, then
     * media items and deletions, then activity and audit counts.
     */
    private void writeColumnHeaders(CSVWriter writer)
    {
        writer.writeNext(new String[]
        {
            uiBundle.getString(UiBundle.Key.ReportManagementReportRecordingsTotal),
            uiBundle.getString(UiBundle.Key.ReportManagementReportRecordingsLength),
            uiBundle.getString(UiBundle.Key.ReportManagementReportRecordingsMB),
            uiBundle.getString(UiBundle.Key.ReportManagementReportAvgRecordingLength),
            uiBundle.getString(UiBundle.Key.ReportManagementReportAvgRecordingMB),

            uiBundle.getString(UiBundle.Key.ReportManagementReportMediaItemsTotal),
            uiBundle.getString(UiBundle.Key.ReportManagementReportMediaItemsLength),
            uiBundle.getString(UiBundle.Key.ReportManagementReportMediaItemsMB),
            uiBundle.getString(UiBundle.Key.ReportManagementReportMediaDeletionsManual),
            uiBundle.getString(UiBundle.Key.ReportManagementReportMediaDeletionsPolicy),

            uiBundle.getString(UiBundle.Key.ReportManagementReportIncidents),
            uiBundle.getString(UiBundle.Key.ReportManagementReportExports),
            uiBundle.getString(UiBundle.Key.ReportManagementActiveDeviceOperators),
            uiBundle.getString(UiBundle.Key.ReportManagementActiveDevices),
            uiBundle.getString(UiBundle.Key.ReportManagementVideoTestFailures),
            uiBundle.getString(UiBundle.Key.ReportManagementDeviceKeyExports),
        });
    }
}
