/*
 * Writes a CSV time series of device counts per location by streaming availability history rows
 * for the job's data range from the repository and writing each one as it arrives. It also inserts
 * zero-count rows to mark when a location stopped reporting. A map from each location to its most
 * recent row is checked against every new row, and once the stream ends, the remaining entries get
 * at most one closing blank each. doWriteReport wraps this with progress messages and timing, then
 * marks the job ready with CSV as the only format.
 */
package com.albenex.pss.manager.model.reports.deviceavailability;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.manager.repositories.DeviceAvailabilityHistoryRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reports per location the number of busy, charging, available and assigned devices over time.
 */
@Component
public class DeviceAvailabilityHistoryReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();

    public DeviceAvailabilityHistoryReportHandler(EntityRepositoryFactory entityRepositoryFactory,
                                                  AuditRepositoryFactory auditRepositoryFactory,
                                                  @Qualifier("ServerBundle") UiBundle.Accessor uiBundle) {
        super(ReportType.DEVICE_AVAILABILITY, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");
        long start = System.currentTimeMillis();

        doReport(job, reportDir, session);

        LOG.info("Device Availability report %s completed in %ss. Start date: %s, end date %s.",
                job.getSignature(),
                (System.currentTimeMillis() - start) / 1000L,
                job.getDataRangeStart(),
                job.getDataRangeEnd());

        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();

        return job;
    }

    /**
     * Fixed estimate of 1000 bytes regardless of range or filters.
     */
    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {   // TODO: Take into account filters applied and select sensible multiplier for estimate.
        return 1000L;
    }


    private void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        // Both the repository and the writer close on exit, including when cancellation or a flush
        // error aborts the stream.
        try (DeviceAvailabilityHistoryRepository repo = entityRepositoryFactory.createReadOnly(DeviceAvailabilityHistoryRepository.class);
             CSVWriter writer = createCsvWriter(reportDir, job)) {

            checkCancelled();

            writeColumnHeaders(writer);

            MutableInt processed = new MutableInt();
            // Holds each location's latest written row. An entry is removed once its blank has
            // been written, so a location gets at most one blank per silence and rejoins the map
            // when it reports again.
            HashMap<AuditLocation, DeviceAvailabilityHistory> lastTimeHistoryUsed = new HashMap<>();

            // The job's range is converted from instants to Date because the repository query and
            // the five-minute checks below work on Date.
            Date start = Date.from(job.getDataRangeStart());
            Date end = Date.from(job.getDataRangeEnd());

            checkCancelled();

            repo.deviceAvailabilityReport(start, end, row -> {
                Iterator<Map.Entry<AuditLocation, DeviceAvailabilityHistory>> historyIterator = lastTimeHistoryUsed.entrySet().iterator();

                // Write a blank entry for each location with no row in the five minutes after its last one
                while (historyIterator.hasNext()) {
                    DeviceAvailabilityHistory history =  historyIterator.next().getValue();
                    // Example: a location last seen at 10:00:00 gets a blank stamped 10:05:00 as
                    // soon as any later row, for any location, has a timestamp after 10:05:00; a
                    // row at exactly 10:05:00 does not trigger it.
                    Date timePlusFive = new Date(history.getTimestamp().getTime() + 300000L);
                    if (row.getTimestamp().after(timePlusFive)) {
                        writeBlankLocation(writer, history.getLocationId(), timePlusFive, uiBundle);
                        // Removal has to go through the iterator, because removing from the map
                        // directly while iterating would throw ConcurrentModificationException.
                        historyIterator.remove();
                    }
                }

                processed.increment();
                List<String> values = new ArrayList<>();
                values.add(row.getLocationId().toString(uiBundle));
                values.add(String.valueOf(formatCsvDateTime(row.getTimestamp())));
                values.add(String.valueOf(row.getNumBusy()));
                values.add(String.valueOf(row.getNumCharging()));
                values.add(String.valueOf(row.getNumAvailable()));
                values.add(String.valueOf(row.getNumAssigned()));
                writer.writeNext(values.toArray(new String[0]));
                // Stored after the gap check so the current row is never compared with its own
                // location's previous entry; a new row replaces the older one, which restarts that
                // location's five-minute window.
                lastTimeHistoryUsed.put(row.getLocationId(), row);

                // Every 1000 rows the writer is flushed and progress is reported. The lambda
                // cannot throw a checked exception, so a flush failure is rethrown unchecked and
                // ends the stream.
                if (processed.intValue() % 1000 == 0) {
                    try {
                        writer.flush();
                    } catch (IOException iox) {
                        throw new RuntimeException("Error flushing CSV writer", iox);
                    }
                    session.progressChanged(null, "Processed " + processed + " rows...");
                }
            });
            // For each location's last row, append a blank entry five minutes later
            // if that time is neither after the end date nor within the last five minutes.
            if (!lastTimeHistoryUsed.isEmpty()) {
                lastTimeHistoryUsed.values().forEach(row -> {
                    // Example: with an end of 12:00 and the clock at 12:10, a location last seen
                    // at 11:50 gets a blank at 11:55, while one last seen at 11:58 gets none
                    // because 12:03 is after the end.
                    Date timePlusFive = new Date(row.getTimestamp().getTime() + 300000L);
                    if (
                            !timePlusFive.after(end) &&
                                    !timePlusFive.after(new Date(DateUtil.getNow().getTime() - 300000L))) {
                        writeBlankLocation(writer, row.getLocationId(), timePlusFive, uiBundle);
                    }
                });
            }
            // This final flush covers the rows and closing blanks written since the last 1000-row
            // flush.
            writer.flush();
            session.progressChanged(null, "Processed " + processed + " rows...");
        }
    }

    private void writeColumnHeaders(CSVWriter writer) {
        List<String> columnHeaders = new ArrayList<>();

        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportLocation));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportTimestamp));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDeviceAvailabilityBusy));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDeviceAvailabilityCharging));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDeviceAvailabilityMinimumAvailable));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportDeviceAvailabilityAssigned));

        writer.writeNext(columnHeaders.toArray(new String[0]));
    }

    /**
     * Once an audit location isn't found by the report any longer this method writes the blank entry to a csv file
     *
     * @param writer to a csv file
     * @param auditLocation that has run out of history
     * @param date and time that this is effective from
     * @param ui used to show human friendly names for locations
     */
    private void writeBlankLocation(CSVWriter writer, AuditLocation auditLocation, Date date, UiBundle.Accessor ui) {
        // Column order matches writeColumnHeaders; the four zeros fill the busy, charging,
        // available and assigned columns.
        List<String> values = new ArrayList<>();
        values.add(auditLocation.toString(ui));
        values.add(String.valueOf(formatCsvDateTime(date)));
        values.add("0");
        values.add("0");
        values.add("0");
        values.add("0");
        writer.writeNext(values.toArray(new String[0]));
    }
}
