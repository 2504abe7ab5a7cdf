/*
 * Produces the battery audit CSV report. writeReport makes sure the threshold helper exists, runs
 * doReport, then marks the job ready with CSV as its only format. doReport writes a title and date
 * header through one writer, then streams three sources into the row writer: high self-discharge
 * charge entries through a stateful processor, limited-capacity audit entries each analysed
 * against their charge events, and bad-battery status events reduced to the latest one per device.
 * Every row goes through writeReportAnalysis, which counts rows in one shared MutableInt and
 * flushes and reports progress every tenth row.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.reports.ReportHandler;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.devices.ReportFileStore;
import com.albenex.pss.manager.repositories.AuditEntryRepository;
import com.albenex.pss.manager.repositories.BatteryStatusEventRepository;
import com.albenex.pss.manager.repositories.ChargeEntryRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BatteryAuditReportHandler extends ReportHandler {

    private static final Log LOG = Log.makeLog();
    private final InitSettings initSettings;
    private BatteryAuditUtil batteryAuditUtil;
    /**
     * Only status events whose bad battery ID is BB or DB become report rows.
     */
    private static final EnumSet<BatteryStatusEvent.BadBatteryId> badBatteryIds = EnumSet.of(BatteryStatusEvent.BadBatteryId.BB, BatteryStatusEvent.BadBatteryId.DB);

    /**
     * The threshold helper is built once here from initSettings; writeReport rebuilds it if the
     * field is null.
     */
    public BatteryAuditReportHandler(EntityRepositoryFactory entityRepositoryFactory, @Qualifier("ServerBundle") UiBundle.Accessor uiBundle, InitSettings initSettings) {
        super(ReportType.BATTERY_AUDIT, entityRepositoryFactory, uiBundle);
        this.initSettings = initSettings;
        batteryAuditUtil = BatteryAuditUtil.create(initSettings);
    }

    @Override
    public ReportJob writeReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        if (batteryAuditUtil == null) {
            batteryAuditUtil = BatteryAuditUtil.create(initSettings);
        }

        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");

        var start = System.currentTimeMillis();
        doReport(job, reportDir, session);
        // Elapsed milliseconds are divided by 1000 as integers, so a run of 2999 ms logs as 2s.
        LOG.info("Battery audit report completed in %ss", (System.currentTimeMillis() - start) / 1_000);

        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        // A fixed estimate, whatever the job's date range.
        return 1_000L;
    }

    private void doReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {

        // All repositories share one read-only context; writer receives the data rows and
        // dataWriter the title and date header, and both writers are closed with the repositories
        // when the block ends.
        try (
                EntityRepositoryFactory.DataRepositoryFactoryWithSharedContext repoFactory = entityRepositoryFactory.toFactoryWithSharedReadOnlyContext();
                ChargeEntryRepository chargeEntryRepo = repoFactory.create(ChargeEntryRepository.class);
                AuditEntryRepository auditEntryRepo = repoFactory.create(AuditEntryRepository.class);
                BatteryStatusEventRepository batteryStatusRepo = repoFactory.create(BatteryStatusEventRepository.class);
                CSVWriter writer = createCsvWriter(reportDir, job);
                CSVWriter dataWriter = createCsvDataWriter(reportDir, job);
        ) {

            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportBatteryAuditTitle)});
            var startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
            var endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());
            var reportTime = job.getReportTime();

            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportStartDate) + ":", formatCsvDate(startDate)});
            // The day count is inclusive: a start on day 1 and an end on day 7 give until = 6,
            // shown as "(7 days)"; equal dates give 1.
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportEndDate) + ":", formatCsvDate(endDate), "(" + (startDate.until(endDate, ChronoUnit.DAYS) + 1) + " " + uiBundle.getString(UiBundle.Key.ReportDays) + ")"});
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.ReportDayStartsAt) + ":", uiBundle.formatTime(reportTime)});
            dataWriter.writeNext(new String[]{""});

            writeColumnHeaders(writer);

            // One counter is shared by all three sources, so the ten-row flush and progress
            // cadence continues across them.
            MutableInt processed = new MutableInt();

            // Status analyses are held back instead of being written at once so that they can be
            // reduced to one per device before writing.
            List<BatteryAnalysis> badBatteries = new ArrayList<>();

            final QueryResultProcessor<ChargeEntry> processor = getProcessor(session, writer, processed);

            // The repository pushes matching charge entries into the processor, which compares
            // each entry with the one before it, so only entries that arrive one after another for
            // the same device can fall into one row.
            chargeEntryRepo.highSelfDischargeReport(
                    startDate,
                    endDate,
                    batteryAuditUtil.getMinDischargeVoltage(),
                    batteryAuditUtil.getDischargeTimeSeconds(),
                    batteryAuditUtil.getMinDroopVoltage(),
                    batteryAuditUtil.getDroopTimeSeconds(),
                    processor
            );

            // Unlike the charge entry query, which receives endDate itself, this query and the
            // status query below receive the day after endDate.
            auditEntryRepo.processEntriesWithLimitedCapacities(
                    startDate,
                    endDate.plusDays(1),
                    3600,
                    auditEntry -> {
                        // The device is loaded while the shared context is still open, because
                        // writeReportAnalysis reads its IDs.
                        Hibernate.initialize(auditEntry.getAffectedDevice());
                        var report = new LimitedBatteryCapacityReport(auditEntry, batteryAuditUtil);
                        chargeEntryRepo.getLimitedBatteryCapacityReportEvents(report, batteryAuditUtil.getMaxCapacityReportTimeSeconds());
                        final LimitedBatteryCapacityAnalysis analysis = report.analyse();
                        // A null analysis means the entry gives no finding, and no row is written.
                        if (analysis != null) {
                            writeReportAnalysis(session, writer, processed, analysis);
                        }
                    }
            );

            batteryStatusRepo.processBatteryStatusEvents(startDate, endDate.plusDays(1),
                    batteryStatusEventEntry -> {
                        if (badBatteryIds.contains(batteryStatusEventEntry.getBadBatteryId())) {
                            // These analyses are written only after the stream has ended, so the
                            // device has to be loaded here, inside the callback.
                            Hibernate.initialize(batteryStatusEventEntry.getDevice());
                            BatteryAnalysis analysis = new BatteryStatusEventAnalysis(batteryStatusEventEntry.getBadBatteryId());
                            analysis.device = batteryStatusEventEntry.getDevice();
                            analysis.timestamp = batteryStatusEventEntry.getTimestamp();
                            badBatteries.add(analysis);
                        }
                    }
            );

            // toMap keys the analyses by the device object and keeps one per device; on a
            // duplicate, maxBy keeps the later timestamp, so BB and DB events for one device at t1
            // and a later t2 leave only the t2 row. The map gives no defined row order.
            badBatteries
                .stream()
                .collect(Collectors.toMap(
                    bb -> bb.device,
                    Function.identity(),
                    BinaryOperator.maxBy(Comparator.comparing(bb -> bb.timestamp))
                ))
                .values()
                .forEach(analysis -> writeReportAnalysis(session, writer, processed, analysis));
        }
    }

    /**
     * Five columns, in the same order that writeReportAnalysis writes its values.
     */
    private void writeColumnHeaders(CSVWriter writer) {
        var columnHeaders = new ArrayList<String>();
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBatteryAuditDevice));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportName));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBatteryAuditEventDate));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBatteryAuditEventType));
        columnHeaders.add(uiBundle.getString(UiBundle.Key.ReportBatteryAuditSummary));
        writer.writeNext(columnHeaders.toArray(new String[] {}));
    }

    /**
     * The anonymous processor keeps firstEntry and lastEntry across calls. A new row starts when
     * there is no earlier entry, when the entry's device ID differs from firstEntry's, or when the
     * time check against a point 12 hours after lastEntry's log timestamp fails; otherwise the
     * entry only extends the current run. Both fields are set on the first call, so lastEntry is
     * never null once firstEntry is set.
     */
    private QueryResultProcessor<ChargeEntry> getProcessor(ReportSession session, CSVWriter writer, MutableInt processed) {
        return new QueryResultProcessor<ChargeEntry>() {

            private ChargeEntry firstEntry;
            private ChargeEntry lastEntry;

            @Override
            public void process(ChargeEntry entry) {
                if (firstEntry == null
                        || !firstEntry.getDevice().getId().equals(entry.getDevice().getId())
                        || !DateUtil.isAfter(DateUtil.nHoursAfter(lastEntry.getLogTimestamp(), 12, TimeZone.getDefault(), Locale.getDefault()), entry.getLogTimestamp())) {

                    Hibernate.initialize(entry.getDevice());
                    final HighSelfDischargeReport report = new HighSelfDischargeReport(entry, batteryAuditUtil);
                    writeReportAnalysis(session, writer, processed, report.analyse());

                    firstEntry = entry;
                }
                // lastEntry moves forward on every entry, so the 12-hour window slides: a device
                // logging every 10 hours stays in one run and writes one row.
                lastEntry = entry;
            }
        };
    }

    /**
     * The counter is incremented before the check, so the flush and progress message happen on
     * rows 10, 20, 30 and so on. A flush IOException is rethrown as an Error.
     */
    private void writeReportAnalysis(ReportSession session, CSVWriter writer, MutableInt processed, BatteryAnalysis analysis) {
        processed.increment();
        var values = new ArrayList<String>();
        values.add(analysis.device.getLongId());
        values.add(analysis.device.getShortId());
        values.add(formatCsvDateTime(analysis.timestamp));
        values.add(analysis.getType());
        values.add(analysis.toString());
        writer.writeNext(values.toArray(new String[]{}));
        if (processed.intValue() % 10 == 0) {
            try {
                writer.flush();
            }
            catch (IOException iox) {
                throw new Error("Error flushing CSV writer", iox);
            }
            session.progressChanged(null, "Processed " + processed + " rows...");
        }
    }

}
