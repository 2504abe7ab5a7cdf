/*
 * Builds a CSV report of export upload outcomes from audit entries of two event types, uploaded
 * and failed. doWriteReport fixes the event-type filter in a config object, and doReport streams
 * the matching audit entries in ascending time order. It writes a details block, a header row, one
 * row per entry and three summary rows. processEntry splits each entry's text on " : " and maps
 * the fields onto nine columns, and processAuditEntry writes the row, counts successes and
 * failures and records the start and end times in a timeline map. calculatePeakDemand then sweeps
 * that map to find the largest number of uploads running at once.
 */
package com.albenex.pss.manager.model.reports.evidencecomexport;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.AuditEntryDao.AuditOrder;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportProvider;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.albenex.pss.i18n.UiBundle.Key.*;
import static com.albenex.pss.manager.model.AuditEntry.EventType.EVIDENCE_COM_EVIDENCE_FAILED;
import static com.albenex.pss.manager.model.AuditEntry.EventType.EVIDENCE_COM_EVIDENCE_UPLOADED;
import static com.albenex.pss.manager.model.reports.ReportJob.ReportFormat.CSV;

@Component
public class EvidenceComExportReportHandler extends ReportHandler
{
    private static final Log LOG = Log.makeLog();
    /**
     * Supplies the filter builder that turns the config and the job into the AuditEntryFilter used
     * by doReport.
     */
    private final AuditEntriesReportProvider auditEntriesReportProvider;

    public EvidenceComExportReportHandler(EntityRepositoryFactory entityRepositoryFactory,
                                          AuditRepositoryFactory auditRepositoryFactory,
                                          @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
                                          AuditEntriesReportProvider auditEntriesReportProvider)
    {
        super(com.albenex.pss.manager.model.reports.ReportType.EVIDENCE_COM_EXPORT, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.auditEntriesReportProvider = auditEntriesReportProvider;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException
    {
        session.progressChanged(null, "Initialising...");
        var config = new AuditEntryReportConfigAdto();
        // Only these two types are requested; processEntry and processAuditEntry treat every entry
        // that is not UPLOADED as a failure.
        config.eventTypes = new String[]{EVIDENCE_COM_EVIDENCE_UPLOADED.name(), EVIDENCE_COM_EVIDENCE_FAILED.name()};

        session.progressChanged(null, "Writing out report...");
        var start = System.currentTimeMillis();
        doReport(job, config, reportDir, session);
        LOG.info("Evidence.com export report completed in %ss", ((System.currentTimeMillis() - start) / 1000));
        job.setAvailableFormats(CSV);
        job.reportReady();
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session)
    {
        return 1000;
    }

    private void doReport(ReportJob job, AuditEntryReportConfigAdto config, ReportFileStore reportDir, ReportSession session) throws IOException
    {
        try (AuditReadRepository repo = auditRepositoryFactory.createReadRepository();
             CSVWriter writer = createCsvWriter(reportDir, job))
        {
            checkCancelled();

            // time -> change in concurrent transfers (+1 at a start time, -1 at an end time)
            var timelines = new TreeMap<Long, Integer>();

            AuditEntryFilter filter = auditEntriesReportProvider.getFilterBuilder(config, job).build();

            writeDetails(writer, uiBundle, job, config);
            // The header row comes after the details block, so data rows start below both.
            writer.writeNext(getColumnHeaders());

            // AtomicInteger lets the lambda passed to repo.process change these counters, because
            // a lambda can only capture effectively final locals.
            var successfulTransfers = new AtomicInteger(0);
            var failedTransfers = new AtomicInteger(0);
            var processed = new AtomicInteger(0);

            checkCancelled();
            repo.process(filter, AuditOrder.TIME_ASC, null, false, entry ->
            {
                incrementAndGetProcessed(processed, writer);
                // A fresh header array is built for each entry and then overwritten as that
                // entry's row buffer, so rows already written are unaffected.
                processAuditEntry(getColumnHeaders(), entry, uiBundle, successfulTransfers, failedTransfers, writer, timelines);
            });

            writer.writeNext(new String[]{uiBundle.getString(ReportEvidenceComExportNumberOfSuccessfulTransfer) + ":", String.valueOf(successfulTransfers.get())});
            writer.writeNext(new String[]{uiBundle.getString(ReportEvidenceComExportNumberOfFailedTransfer) + ":", String.valueOf(failedTransfers.get())});
            writer.writeNext(new String[]{uiBundle.getString(ReportEvidenceComExportPeakDemand) + ":", String.valueOf(calculatePeakDemand(timelines))});

            // With no entries, the final flush and the progress message are skipped; the writer is
            // still closed when the try block ends.
            if(processed.get() > 0)
            {
                writer.flush();
                session.progressChanged(null, "Processed " + processed + " entries...");
            }
        }
    }

    private String[] processEntry(AuditEntry entry, UiBundle.Accessor accessor)
    {
        // Split fields used: 0 owner, 3 incident signature, 5 file size, 6 start time; uploads add
        // 7 end time, 8 duration and 9 speed, while failures carry their reason in field 7.
        var values = new String[9];
        var entryTextValues = getEntryTextValues(entry);

        values[0] = entryTextValues[0];
        values[1] = entryTextValues[3];
        // An upload text with fewer than ten parts throws ArrayIndexOutOfBoundsException here,
        // which processAuditEntry catches as an IndexOutOfBoundsException.
        if(entry.getEventType() == EVIDENCE_COM_EVIDENCE_UPLOADED)
        {
            values[2] = accessor.getString(Success);
            values[3] = entryTextValues[6];
            values[4] = entryTextValues[7];
            values[5] = entryTextValues[5];
            values[6] = entryTextValues[8];
            values[7] = entryTextValues[9];
            values[8] = "";
        }
        else
        {
            values[2] = accessor.getString(Failed);
            values[3] = entryTextValues[6];
            values[4] = "";
            values[5] = entryTextValues[5];
            values[6] = "";
            values[7] = "";
            values[8] = entryTextValues[7];
        }
        return values;
    }

    private static String[] getEntryTextValues(AuditEntry entry)
    {
        var entryText = entry.getText();

        // String.split drops trailing empty fields, so a text that ends with the separator yields
        // fewer parts and can fall into the fallback row.
        return entryText.split(" : ");
    }

    /**
     * Sweep over time-sorted change points. For uploads 10–20 and 15–25 the map is {10:+1, 15:+1,
     * 20:-1, 25:-1}, the running totals are 1, 2, 1, 0, and the peak is 2.
     */
    private long calculatePeakDemand(TreeMap<Long, Integer> timelines)
    {
        var currentOverlap = 0;
        int maxOverlap = 0;
        Long peakStartTime = null;

        for(var entry : timelines.entrySet())
        {
            var time = entry.getKey();
            var countChange = entry.getValue();

            // The running total is the number of uploads in progress at this instant, because the
            // TreeMap yields keys in ascending time order.
            currentOverlap += countChange;

            if(currentOverlap > maxOverlap)
            {
                maxOverlap = currentOverlap;
                peakStartTime = time;
            }
            else if(currentOverlap == maxOverlap)
            {
                if(peakStartTime == null)
                {
                    peakStartTime = time;
                }
            }
            else if(peakStartTime != null)
            {
                peakStartTime = null;
            }
        }

        // Only the peak count is returned; an empty map gives 0.
        return maxOverlap;
    }

    private void writeDetails(CSVWriter writer, UiBundle.Accessor uiBundle, ReportJob job, AuditEntryReportConfigAdto config)
    {
        var startDate = config.startDate;
        var endDate = config.endDate;
        // One is added to the DateUtil.daysUntil result so that both end days are counted; the
        // count is left null unless both dates are set.
        var nDays = (startDate != null) && (endDate != null) ? DateUtil.daysUntil(startDate, endDate) + 1 : null;

        writer.writeNext(new String[]{uiBundle.getString(ReportEvidenceComExportTitle)});
        writer.writeNext(new String[]{uiBundle.getString(ReportStartDate) + ":", startDate != null ? formatCsvDate(startDate) : uiBundle.getString(ReportNoStartDate)});
        writer.writeNext(new String[]{uiBundle.getString(ReportEndDate) + ":", endDate != null ? formatCsvDate(endDate) : uiBundle.getString(ReportNoEndDate), nDays == null ? "" : "(" + nDays + " " + uiBundle.getString(ReportDays) + ")"});
        writer.writeNext(new String[]{uiBundle.getString(ReportEvidenceComExportReportTime) + ":", uiBundle.formatTime(job.getReportTime())});
    }

    private void incrementAndGetProcessed(AtomicInteger processed, CSVWriter writer)
    {
        processed.incrementAndGet();

        // Flushes every 1000 entries, so a long report reaches the file in steps rather than all
        // at the end.
        if((processed.get() % 1000) == 0)
        {
            try
            {
                writer.flush();
            }
            catch(IOException iox)
            {
                // Error is unchecked and is thrown outside processAuditEntry's try, so a write
                // failure escapes repo.process and aborts the report.
                throw new Error("Error saving report to file", iox);
            }
        }
    }

    private void processAuditEntry(String[] values, AuditEntry entry, UiBundle.Accessor uiBundle, AtomicInteger successfulTransfers, AtomicInteger failedTransfers, CSVWriter writer, Map<Long, Integer> timelines)
    {
        try
        {
            var entryTextValues = processEntry(entry, uiBundle);
            var c = 0;
            String exportUploadStartTime = entryTextValues[3];
            String exportUploadEndTime = entryTextValues[4];

            values[c++] = entryTextValues[0];
            values[c++] = entryTextValues[1];
            values[c++] = entryTextValues[2];
            values[c++] = exportUploadStartTime;
            values[c++] = exportUploadEndTime;
            // Only the digits of file size, duration and transfer speed are kept, taken through
            // StringUtil.extractNumbers.
            values[c++] = StringUtil.extractNumbers(entryTextValues[5]);
            values[c++] = StringUtil.extractNumbers(entryTextValues[6]);
            values[c++] = StringUtil.extractNumbers(entryTextValues[7]);
            values[c] = entryTextValues[8];
            writer.writeNext(values);

            if(StringUtil.isNotEmpty(exportUploadStartTime) && StringUtil.isNotEmpty(exportUploadEndTime))
            {
                var instantStartTime = DateUtil.parseDateTime(exportUploadStartTime, ZoneId.systemDefault());
                // A time that does not parse is recorded under key 0, which sorts before every
                // real timestamp in the sweep.
                var startTimestamp = instantStartTime == null ? 0 : instantStartTime.toEpochMilli();

                // An upload that ends at the same millisecond another starts nets to zero under
                // one key. For 10–15 and 15–20 the map is {10:+1, 15:0, 20:-1}, so the peak is 1,
                // not 2.
                timelines.put(startTimestamp, timelines.getOrDefault(startTimestamp, 0) + 1);
            }
            if(StringUtil.isNotEmpty(exportUploadEndTime))
            {
                var instantEndTime = DateUtil.parseDateTime(exportUploadEndTime, ZoneId.systemDefault());
                var endTimestamp = instantEndTime == null ? 0 : instantEndTime.toEpochMilli();
                timelines.put(endTimestamp, timelines.getOrDefault(endTimestamp, 0) - 1);
            }

            if(entry.getEventType() == EVIDENCE_COM_EVIDENCE_UPLOADED)
            {
                successfulTransfers.incrementAndGet();
            }
            else
            {
                failedTransfers.incrementAndGet();
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            values[0] = "";
            values[1] = "";
            values[2] = uiBundle.getString(Failed);
            values[3] = "";
            values[4] = "";
            values[5] = "";
            values[6] = "";
            values[7] = "";
            values[8] = entry.getText();
            writer.writeNext(values);

            failedTransfers.incrementAndGet();
        }
        catch (Throwable e)
        {
            LOG.error(e, "Error processing audit entry %s", entry.getText());
        }

    }

    private String[] getColumnHeaders()
    {
        // The column order must match the order in which processAuditEntry fills the row buffer.
        return new String[] {
                uiBundle.getString(ReportEvidenceComExportExportOwner),
                uiBundle.getString(ReportEvidenceComExportIncidentSignature),
                uiBundle.getString(ReportEvidenceComExportStatus),
                uiBundle.getString(ReportEvidenceComExportExportStartTime),
                uiBundle.getString(ReportEvidenceComExportExportEndTime),
                uiBundle.getString(ReportEvidenceComExportFileSize),
                uiBundle.getString(ReportEvidenceComExportUploadDuration),
                uiBundle.getString(ReportEvidenceComExportDataTransferSpeed),
                uiBundle.getString(ReportEvidenceComExportFailureReason)
        };
    }
}
