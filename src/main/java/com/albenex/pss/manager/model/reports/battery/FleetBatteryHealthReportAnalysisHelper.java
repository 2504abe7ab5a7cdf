/*
 * Builds one fleet battery health row per device. It replays that device's audit entries in time
 * order and counts low battery shutdowns that follow a fully charged undock within a battery life
 * threshold. calculateRow widens the search window back by the threshold.
 * calculateLowBatteryEvents streams the filtered entries through a loop that tracks a single
 * pending undock, and the small predicates classify each entry. shouldIncludeInReport decides
 * which devices the caller passes in. The helper keeps no state between calls, so one instance
 * serves every device.
 */
package com.albenex.pss.manager.model.reports.battery;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

@Component
public class FleetBatteryHealthReportAnalysisHelper {
    private final AuditRepositoryFactory auditRepositoryFactory;

    public FleetBatteryHealthReportAnalysisHelper(AuditRepositoryFactory auditRepositoryFactory) {
        this.auditRepositoryFactory = auditRepositoryFactory;
    }

    /**
     * The undock search starts one threshold before the shutdown search. With an 8 hour threshold,
     * an undock 5 hours before the start can still pair with a shutdown 2 hours after it.
     * toIntExact throws if the threshold's seconds exceed the int range.
     */
    public FleetBatteryHealthReportRow calculateRow(DeviceController deviceController, Duration batteryLifeThreshold, int minCountThreshold, Date startShutdownSearchDate, Date endDate) {
        Device device = deviceController.getDevice();
        AuditLocation location = device.getLocation();
        Date startUndockSearchDate = DateUtil.nSecondsBefore(startShutdownSearchDate, Math.toIntExact(batteryLifeThreshold.toSeconds()), TimeZone.getDefault(), Locale.getDefault());
        int count = calculateLowBatteryEvents(device, batteryLifeThreshold, startUndockSearchDate, startShutdownSearchDate, endDate);

        // Counts below minCountThreshold are reported as 0. With a threshold of 3, a device with 2
        // shutdowns gets a count of 0, while one with 3 keeps 3.
        return new FleetBatteryHealthReportRow(deviceController.getSerialNumber(),
                deviceController.getDisplayId(),
                Long.toString(deviceController.getId()),
                location.getDisplayName(),
                location.getBasestation().getDisplayName(),
                count >= minCountThreshold ? count : 0);
    }

    /**
     * Only visible devices whose audit type is VB_400N or VB_400 qualify; the handler applies this
     * same test to its size estimate and to the rows it writes.
     */
    public boolean shouldIncludeInReport(DeviceController device) {
        return device.isVisible() && (device.getAuditDeviceType().equals(AuditDeviceType.VB_400N) || device.getAuditDeviceType().equals(AuditDeviceType.VB_400));
    }

    /**
     * Event types requested from the audit store; no other type reaches the replay loop. Dock
     * events are fetched but match no branch, so they leave any pending undock in place.
     */
    private final EventType[] includeEventTypes = {
            EventType.DEVICE_UNDOCK_POOL, EventType.DEVICE_UNDOCK_MASS, EventType.DEVICE_UNDOCK_ALLOCATED,
            EventType.DEVICE_UNDOCK_MANUAL, EventType.DEVICE_UNDOCK_PERMANENT,
            EventType.DEVICE_DOCK, EventType.RECORDER_EVENT,
            EventType.DEVICE_LOW_BATTERY_SHUTDOWN
    };

    private final List<EventType> relevantUndock = List.of(
            EventType.DEVICE_UNDOCK_POOL, EventType.DEVICE_UNDOCK_MASS, EventType.DEVICE_UNDOCK_ALLOCATED,
            EventType.DEVICE_UNDOCK_MANUAL, EventType.DEVICE_UNDOCK_PERMANENT
    );

    // Counts low battery shutdowns that occur within the threshold after a fully charged undock;
    // live streaming in between discards the undock, as it drains the battery faster.
    private int calculateLowBatteryEvents(Device device, Duration batteryLifeThreshold, Date startUndockDate, Date startShutdownSearchDate, Date endDate) {
        // The repository is closed once process has delivered every entry. The counter and the
        // undock time sit in atomic holders so the lambda can update them, since captured locals
        // must be effectively final.
        try (AuditReadRepository repo = auditRepositoryFactory.createReadRepository()) {
            final AuditEntryFilter filter = filterFor(device, startUndockDate, endDate);
            AtomicInteger eventCount = new AtomicInteger(0);
            AtomicReference<Date> lastUndocked = new AtomicReference<>();
            // Ascending time order is required because each shutdown is measured against the
            // latest preceding full-charge undock. An undock that is not fully charged changes
            // nothing, so an earlier undock stays pending. A counted shutdown does not clear it
            // either, so later shutdowns within the threshold of that same undock also count.
            repo.process(filter, AuditEntryDao.AuditOrder.TIME_ASC, null, false, entry -> {
                if (isRelevantUndock(entry)) {
                    lastUndocked.set(entry.getTimestamp());
                } else if (lastUndocked.get() != null) {
                    if (isHighBatteryUsageEvent(entry)) {
                        // Live streaming drops the pending undock, so no shutdown is counted until
                        // the next fully charged undock.
                        lastUndocked.set(null);
                    } else if (shouldRecordAsExhaustionEvent(entry, lastUndocked.get(), startShutdownSearchDate, batteryLifeThreshold)) {
                        eventCount.incrementAndGet();
                    }
                }
            });
            return eventCount.get();
        }
    }

    private AuditEntryFilter filterFor(Device device, Date startUndockDate, Date endDate) {
        return new AuditEntryFilter.Builder(null)
                .setStart(startUndockDate.toInstant())
                .setEnd(endDate.toInstant())
                .setDevices(CollectionUtil.list(device))
                .setIncludeEventTypes(includeEventTypes)
                .build();
    }

    /**
     * A shutdown counts only if it is on or after the shutdown search start and strictly less than
     * the threshold after the undock. With 8 hours, 28799 seconds counts but 28800 does not. The
     * start check stops undocks in the widened window from adding shutdowns that happen before the
     * report period.
     */
    private boolean shouldRecordAsExhaustionEvent(AuditEntry entry, Date lastUndocked, Date startShutdownSearchDate, Duration batteryLifeThreshold) {
        return isBatteryShutdownEvent(entry) && DateUtil.isOnOrAfter(entry.getTimestamp(), startShutdownSearchDate) && DateUtil.secondsElapsed(lastUndocked, entry.getTimestamp()) < batteryLifeThreshold.getSeconds();
    }

    private boolean isRelevantUndock(AuditEntry entry) {
        return relevantUndock.contains(entry.getEventType()) && isFullyCharged(entry);
    }

    private boolean isFullyCharged(AuditEntry entry) {
        // Full charge is detected by finding the literal battery tag in the entry text; the match
        // is case-sensitive.
        return entry.getText().contains("[bat: 100%]");
    }

    private boolean isBatteryShutdownEvent(AuditEntry event) {
        return event.getEventType().equals(EventType.DEVICE_LOW_BATTERY_SHUTDOWN);
    }

    /**
     * Matches recorder entries whose lowercased text contains the phrase followed by a space;
     * empty text is rejected before lowercasing.
     */
    private boolean isHighBatteryUsageEvent(AuditEntry event) {
        return EventType.RECORDER_EVENT.equals(event.getEventType()) && StringUtil.isNotEmpty(event.getText()) && event.getText().toLowerCase().contains("live stream ");
    }
}
