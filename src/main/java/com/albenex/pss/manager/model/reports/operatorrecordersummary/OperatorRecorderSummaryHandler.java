/*
 * Produces a CSV summary of video recordings per operator and recorder over the job's date range,
 * along with a separate metadata CSV. doWriteReport reports progress, times doReport, and only
 * after it returns marks the job ready with CSV as its format. doReport opens a read-only video
 * file repository and both CSV writers. It writes the title and date block to the metadata writer
 * and the column headers to the main writer, then streams summary rows from the repository
 * callback into the main writer. Cancellation is checked between setup stages.
 */
package com.albenex.pss.manager.model.reports.operatorrecordersummary;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportHandlerService;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OperatorRecorderSummaryHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();
    /**
     * Supplies the VideoFileFilter built from the job's system start and end dates.
     */
    private final ReportHandlerService reportHandlerService;

    public OperatorRecorderSummaryHandler(EntityRepositoryFactory entityRepositoryFactory,
            AuditRepositoryFactory auditRepositoryFactory,
            @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
            ReportHandlerService reportHandlerService) {
        super(ReportType.OPERATOR_RECORDER_SUMMARY, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.reportHandlerService = reportHandlerService;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();
        doReport(job, reportDir);
        LOG.info("Operator Summary report completed in %ss", (System.currentTimeMillis() - start) / 1000);
        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        // Fixed estimate that ignores the job's date range.
        return 1000;
    }

    private void doReport(ReportJob job, ReportFileStore reportDir) throws IOException {
        // The range is read in two forms: the system Date values drive the video filter, while the
        // LocalDate values are only displayed and used for the day count.
        Date startDate = job.getSystemStartDateTime();
        Date endDate = job.getSystemEndDateTime();
        LocalDate localStartDate = job.getStartDate();
        LocalDate localEndDate = job.getEndDate();
        // Resources close in reverse order: the metadata writer, then the report writer, then the
        // repository.
        try (VideoFileRepository repo = entityRepositoryFactory.createReadOnly(VideoFileRepository.class);
             CSVWriter writer = createCsvWriter(reportDir, job);
             CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
            checkCancelled();
            // Adds one so that both end dates are counted, so the header shows "(N days)" with the
            // range treated as inclusive.
            int nDays = DateUtil.daysUntil(localStartDate, localEndDate) + 1;
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryTitle)});
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(localStartDate)});
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportEndDate) + ":", formatCsvDate(localEndDate),
                    "(" + nDays + " days)"});
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":",
                    uiBundle.formatTime(job.getReportTime())});
            // A row holding one empty cell ends the metadata block.
            dataWriter.writeNext(new String[]{""});

            writeColumnHeaders(writer);
            VideoFileFilter filter = reportHandlerService.getVideoFileFilter(startDate, endDate);
            checkCancelled();
            // A holder object is needed because the callback lambda cannot reassign a captured
            // local variable.
            AtomicInteger count = new AtomicInteger(0);
            repo.createOperatorRecorderSummary(filter, row -> {
                // The counter is incremented before the current row is written, so the flush at
                // count 1000 pushes out rows 1 to 999. The lambda cannot throw a checked
                // exception, so an IOException is wrapped and leaves doReport as an unchecked
                // RuntimeException.
                if(count.incrementAndGet() % 1000 == 0) {
                    try {
                        writer.flush();
                    }
                    catch(IOException iox) {
                        throw new RuntimeException("Error saving report to file", iox);
                    }
                }
                List<String> values = new ArrayList<>();
                // Total rows show the literal text "Total" in the operator column instead of a
                // username.
                values.add(row.total ? "Total" : row.username);
                values.add(row.deviceId);
                // A null start timestamp becomes an empty cell; any other value is written in its
                // default string form.
                values.add(row.startTimeStamp == null ? "" : "" + row.startTimeStamp);
                values.add("" + row.numberOfVideos);
                values.add(row.timeOfFirstVideo == null ? "" : formatCsvTime(row.timeOfFirstVideo));
                values.add(row.timeOfLastVideo == null ? "" : formatCsvTime(row.timeOfLastVideo));
                // Zero counts and percentages become empty cells rather than "0". For example, 3
                // short videos at 25 is written as "3" and "25%", while 0 and 0 leave both cells
                // blank.
                values.add(row.videosLessThan20 == 0 ? "" : "" + row.videosLessThan20);
                values.add(row.lessThan20Percentage == 0 ? "" : row.lessThan20Percentage + "%");
                writer.writeNext(values.toArray(new String[0]));
            });
        }
    }

    /**
     * These eight headers must stay in the same order as the values added for each row in
     * doReport.
     */
    private void writeColumnHeaders(CSVWriter writer) {
        List<String> columnHeaders = new ArrayList<>();
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryOperatorName));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryDeviceNumber));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDate));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryNumberOfVideos));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryTimeOfFirstVideo));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryTimeOfLastVideo));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryNumberOfVideosLess20Secs));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportOperatorRecorderSummaryPercentageOfVideosLess20Secs));
        writer.writeNext(columnHeaders.toArray(new String[0]));
    }

}
