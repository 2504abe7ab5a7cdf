/*
 * Produces the fleet battery health report as CSV output. A metadata file holds the report name,
 * date range and run time, and a rows file holds one line per qualifying device that has shutdown
 * events. doWriteReport drives write, which reads the threshold settings, filters devices with the
 * helper's inclusion test, sorts them by serial number and asks the helper for each row.
 * getMaxBytesUsedEstimate sizes the output from the same device filter. The inherited
 * ReportHandler supplies the CSV writers, uiBundle and checkCancelled.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.report.ReportSession;
import com.albenex.pss.manager.model.InitSettings;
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
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class FleetBatteryHealthReportHandler extends ReportHandler {
    private static final Log LOG = Log.makeLog();
    /**
     * The size estimate is this fixed header allowance plus a flat allowance per included device.
     */
    private static final int ESTIMATED_BYTES_FOR_HEADER = 776;
    private static final int ALLOCATED_BYTES_PER_DEVICE_ENTRY = 40;
    private final DeviceLogic deviceLogic;
    private final FleetBatteryHealthReportAnalysisHelper fleetBatteryHealthReportAnalysisHelper;
    private final InitSettings initSettings;

    public FleetBatteryHealthReportHandler(EntityRepositoryFactory entityRepositoryFactory,
                                           AuditRepositoryFactory auditRepositoryFactory,
                                           @Qualifier("ServerBundle") UiBundle.Accessor uiBundle,
                                           DeviceLogic deviceLogic,
                                           FleetBatteryHealthReportAnalysisHelper fleetBatteryHealthReportAnalysisHelper,
                                           InitSettings initSettings) {
        super(ReportType.FLEET_BATTERY_HEALTH_INDICATOR, entityRepositoryFactory, auditRepositoryFactory, uiBundle);
        this.deviceLogic = deviceLogic;
        this.fleetBatteryHealthReportAnalysisHelper = fleetBatteryHealthReportAnalysisHelper;
        this.initSettings = initSettings;
    }

    @Override
    public ReportJob doWriteReport(ReportJob job, ReportFileStore reportDir, ReportSession session) throws IOException {
        // Both progress messages pass a null first argument and are sent before any work starts.
        session.progressChanged(null, "Initialising...");
        session.progressChanged(null, "Writing out report...");
        write(job, reportDir);
        // Only CSV is offered. reportReady runs only after write returns, so an exception thrown
        // inside write leaves the job not ready.
        job.setAvailableFormats(ReportJob.ReportFormat.CSV);
        job.reportReady();
        return job;
    }

    @Override
    public long getMaxBytesUsedEstimate(ReportJob job, ReportSession session) {
        // Uses the same inclusion test as write, so the estimate covers every device that could
        // get a row, even though rows without events are skipped. For example, 50 devices give 776
        // + 50 * 40 = 2776 bytes.
        long devicesCount = deviceLogic.getAllDevices().stream().filter(fleetBatteryHealthReportAnalysisHelper::shouldIncludeInReport).count();
        return ESTIMATED_BYTES_FOR_HEADER + devicesCount * ALLOCATED_BYTES_PER_DEVICE_ENTRY;
    }

    private void write(ReportJob job, ReportFileStore reportDir) throws IOException {
        long start = System.currentTimeMillis();
        writeMetadata(job, reportDir, uiBundle);
        // The setting is in hours and becomes a Duration; the helper converts it to seconds for
        // both the widened window and the elapsed-time check.
        Duration batteryLifeThreshold = Duration.of(initSettings.getFleetBatteryHoursThresholdForUnexpectedShutdown(), ChronoUnit.HOURS);
        int minCountThreshold = initSettings.getFleetBatteryMinLowShutdownEventCountThreshold();
        List<DeviceController> allDevices = deviceLogic.getAllDevices();
        try (CSVWriter writer = createCsvWriter(reportDir, job)) {
            writeColumnHeaders(writer);
            // Sorting by serial number keeps row order stable between runs. checkCancelled runs
            // before each device's audit query, so a long run can stop between devices.
            for (DeviceController controller : allDevices.stream().filter(fleetBatteryHealthReportAnalysisHelper::shouldIncludeInReport).sorted(Comparator.comparing(d -> d.getDevice().getSerialNumber())).toList()) {
                checkCancelled();
                FleetBatteryHealthReportRow row = fleetBatteryHealthReportAnalysisHelper.calculateRow(controller, batteryLifeThreshold, minCountThreshold, job.getSystemStartDateTime(), job.getSystemEndDateTime());
                // Devices whose row reports no events are left out, so the file may contain only
                // the header line.
                if (row.hasEvents()) {
                    writer.writeNext(row.toArray());
                }
            }
        }
        // Elapsed milliseconds are integer-divided by 1000, so a 1999 ms run logs 1s.
        LOG.info("Fleet Battery Health Indicator report completed in %ss", (System.currentTimeMillis() - start) / 1000);
    }

    private void writeColumnHeaders(CSVWriter writer) {
        writer.writeNext(new String[]{
                uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceSerial),
                uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceName),
                uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceId),
                uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceLastLocation),
                uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceLastSubLocation),
                uiBundle.getString(UiBundle.Key.FleetBatteryHealthDeviceShutdownCount)});
    }

    /**
     * Metadata goes through the separate data writer and is closed before the rows file is opened.
     * Job times are converted to server local dates for display.
     */
    private void writeMetadata(ReportJob job, ReportFileStore reportDir, UiBundle.Accessor uiBundle) throws IOException {
        LocalDate startDate = DateUtil.toServerLocalDate(job.getSystemStartDateTime());
        LocalDate endDate = DateUtil.toServerLocalDate(job.getSystemEndDateTime());
        try (CSVWriter dataWriter = createCsvDataWriter(reportDir, job)) {
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.FleetBatteryHealthReportName)});
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.FleetBatteryHealthStartDate) + ":", formatCsvDate(startDate)});
            // The day count is inclusive: a start and end on the same day give 0 + 1 = 1 day, and
            // a start six days before the end gives 7.
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.FleetBatteryHealthEndDate) + ":", formatCsvDate(endDate), "(" + (startDate.until(endDate, ChronoUnit.DAYS) + 1) + " days)"});
            dataWriter.writeNext(new String[]{uiBundle.getString(UiBundle.Key.FleetBatteryHealthReportTime) + ":", uiBundle.formatTime(job.getReportTime())});
        }
    }
}
