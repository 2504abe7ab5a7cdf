/*
 * Turns device audit events into field trips, each pairing an undock with a later dock, delete,
 * forced unassign or reset of the same device, and hands the results to a consumer. runReport
 * reads events starting seven days before the report start and keeps one open row per device.
 * After every relevant event it emits rows that have both an end date and an end basestation. End
 * events with no start seen are resolved afterwards in batched lookups, and finally the rows still
 * open are emitted. Only trips whose end date, or start date if unended, lies inside the report
 * range are passed on.
 */
package com.albenex.pss.manager.model.reports.devicefieldtrip;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.util.DateUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Builds device field trip rows from audit entries with the following:
 *
 * User
 * Start and end basestation and location
 * Badge id
 * Start and end date and time
 * Duration.
 */
public class DeviceFieldTripReport {

    /**
     * Events are read from this many days before the report start, so a trip that ends in range
     * but started up to seven days earlier keeps its real start.
     */
    private static final int LOOKBACK_DAYS = 7;
    /**
     * Device ids per missing-start lookup query; 2500 queued devices become queries of 1000, 1000
     * and 500.
     */
    private static final int MISSING_START_LOOKUP_BATCH_SIZE = 1000;
    private final InitSettings initSettings;
    private final AuditReadRepository auditEntryRepository;
    private final Date reportStartDate;
    private final Date reportEndDate;
    /**
     * Open or pending trip per device; rows leave this map when finishCompletedReports emits them
     * or when they are discarded.
     */
    private final Map<Long, DeviceFieldTripRow> tripRowByDevice;
    /**
     * Every device that has had a start, end or unassigned-undock event; an end event for a device
     * already in this set is never queued as missing its start.
     */
    private final Set<Long> devicesHandled;
    /**
     * First end event per device that arrived with no start seen and no open row, waiting for
     * resolveTripsWithoutStart.
     */
    private final Map<Long, AuditFieldTripEvent> tripsWithoutStart;
    /**
     * Assigned only by runReport, so finishCompletedReports and completeReport depend on runReport
     * having been called first.
     */
    private Consumer<DeviceFieldTripRow> rowConsumer;

    public DeviceFieldTripReport(
            InitSettings initSettings,
            AuditReadRepository auditEntryRepository,
            Date startDate,
            Date endDate) {
        this.initSettings = initSettings;
        this.auditEntryRepository = auditEntryRepository;
        this.reportStartDate = startDate;
        this.reportEndDate = endDate;
        this.tripRowByDevice = new HashMap<>();
        this.devicesHandled = new HashSet<>();
        this.tripsWithoutStart = new HashMap<>();
    }

    void runReport(Consumer<DeviceFieldTripRow> rowConsumer) {
        this.rowConsumer = rowConsumer;

        Date lookbackStart = Date.from(reportStartDate.toInstant()
                .minus(Duration.ofDays(LOOKBACK_DAYS)));

        // Unassigned undocks mark the device as handled without opening a row, so a later end
        // event for it is dropped unless a start undock opens a row first.
        auditEntryRepository.getDeviceFieldTripEntries(lookbackStart, reportEndDate, result -> {
            switch (result.eventType()) {
                case DEVICE_UNDOCK_POOL:
                case DEVICE_UNDOCK_MASS:
                case DEVICE_UNDOCK_ALLOCATED:
                case DEVICE_UNDOCK_MANUAL:
                case DEVICE_UNDOCK_PERMANENT:
                    startFieldTrip(result);
                    break;
                case DEVICE_DOCK:
                case DEVICE_DELETE:
                case DEVICE_FORCE_UNASSIGN:
                case DEVICE_RESET:
                    endFieldTrip(result);
                    break;
                case DEVICE_UNDOCK_UNASSIGNED:
                case DEVICE_UNDOCK_UNASSIGNED_ALLOCATED:
                    devicesHandled.add(result.deviceId());
                    break;
                default:
                    // Other event types return from the lambda early and skip the completion check
                    // below.
                    return;
            }

            finishCompletedReports();
        });

        // Runs after the stream so every queued end event is known, and before completeReport so
        // resolved trips go through the normal completion check.
        resolveTripsWithoutStart(lookbackStart);
        completeReport();
    }

    private boolean isWithinReportRange(DeviceFieldTripRow row) {
        // Example: a trip running from two days before the report start to a point inside the
        // range counts by its end date and is kept; a still-open trip counts by its start date.
        Date effectiveDate = row.endDate != null ? row.endDate : row.startDate;
        return effectiveDate != null && isBetweenInclusive(effectiveDate, reportStartDate, reportEndDate);
    }

    private static boolean isBetweenInclusive(Date date, Date rangeStart, Date rangeEnd) {
        return date.compareTo(rangeStart) >= 0 && date.compareTo(rangeEnd) <= 0;
    }

    void startFieldTrip(AuditFieldTripEvent entry) {
        Long deviceId = entry.deviceId();
        devicesHandled.add(deviceId);

        // A start event for a device that already has a row only fills fields that are still null,
        // so the first undock's values win.
        tripRowByDevice.computeIfAbsent(deviceId, unused -> new DeviceFieldTripRow());
        DeviceFieldTripRow tripRow = tripRowByDevice.get(deviceId);

        if (entry.eventType() == AuditEntry.EventType.DEVICE_UNDOCK_PERMANENT) {
            tripRow.startedByDeviceUndockPermanent = true;
        }

        if (tripRow.username == null && entry.username() != null) {
            tripRow.username = entry.username();
        }
        if (tripRow.startBasestation == null && entry.basestationId() != null) {
            tripRow.startBasestation = new BasestationInfo(entry.basestationId());
        }
        if (tripRow.startLocation == null && entry.locationId() != null) {
            tripRow.startLocation = new LocationInfo(
                    entry.locationId(), entry.locationType(), entry.locationIdentifier(),
                    entry.locationDisplayName(), entry.locationBasestationId());
        }
        if (tripRow.startDate == null) {
            tripRow.startDate = entry.timestamp();
        }
        if (tripRow.badgeId == null && entry.deviceShortId() != null) {
            tripRow.badgeId = entry.deviceShortId();
        }
    }

    void endFieldTrip(AuditFieldTripEvent entry) {
        Long deviceId = entry.deviceId();
        // Later end events for that device go straight to applyEndEvent, which ignores them unless
        // an undock has opened a row since.
        if (!devicesHandled.contains(deviceId) && !tripRowByDevice.containsKey(deviceId)) {
            devicesHandled.add(deviceId);
            tripsWithoutStart.putIfAbsent(deviceId, entry);
            return;
        }

        applyEndEvent(entry);
    }

    private void applyEndEvent(AuditFieldTripEvent entry) {
        Long deviceId = entry.deviceId();
        devicesHandled.add(deviceId);

        DeviceFieldTripRow tripRow = tripRowByDevice.get(deviceId);
        if (tripRow == null) {
            return;
        }

        // Discarding removes the row, so the next undock for this device starts a fresh trip.
        if (shouldDiscardFieldTrip(tripRow, entry)) {
            tripRowByDevice.remove(deviceId);
            return;
        }

        enrichTripRow(tripRow, entry);
    }

    private void resolveTripsWithoutStart(Date lookbackStart) {
        if (tripsWithoutStart.isEmpty()) {
            return;
        }

        List<Long> deviceIds = new ArrayList<>(tripsWithoutStart.keySet());
        for (int start = 0; start < deviceIds.size(); start += MISSING_START_LOOKUP_BATCH_SIZE) {
            List<Long> batch = deviceIds.subList(start, Math.min(deviceIds.size(), start + MISSING_START_LOOKUP_BATCH_SIZE));
            // Each batch is one repository query using the lookback start; devices with no entry
            // in the returned map are dropped.
            Map<Long, AuditFieldTripEvent> startByDevice = auditEntryRepository.getDeviceLatestFieldTripEvents(batch, lookbackStart);

            for (Long deviceId : batch) {
                AuditFieldTripEvent endEntry = tripsWithoutStart.get(deviceId);
                AuditFieldTripEvent lastFieldTripEntry = startByDevice.get(deviceId);
                // A row opened by a later undock is set aside so the earlier trip gets its own row.
                DeviceFieldTripRow laterRow = tripRowByDevice.remove(deviceId);
                // isFieldTripStarted opens a row from the earlier undock as a side effect, so
                // applyEndEvent then finds a row to close.
                if (lastFieldTripEntry != null && isFieldTripStarted(endEntry, lastFieldTripEntry)) {
                    applyEndEvent(endEntry);
                }
                if (laterRow != null) {
                    DeviceFieldTripRow earlierRow = tripRowByDevice.put(deviceId, laterRow);
                    if (earlierRow != null && isWithinReportRange(earlierRow)) {
                        rowConsumer.accept(earlierRow);
                    }
                }
            }
            // Emitting after each batch leaves only unfinished rows in the map between queries.
            finishCompletedReports();
        }

        tripsWithoutStart.clear();
    }

    private boolean shouldDiscardFieldTrip(DeviceFieldTripRow tripRow, AuditFieldTripEvent entry) {
        // Both checks compare whole minutes, truncated. Example: with a 2-minute minimum, a
        // 119-second trip counts as 1 minute and is discarded, while a 120-second trip is kept.
        // The device type check reads the end event.
        return isUndockPermanent(tripRow, entry) || isV700(tripRow, entry);
    }

    private boolean isUndockPermanent(DeviceFieldTripRow tripRow, AuditFieldTripEvent entry) {
        return tripRow.startedByDeviceUndockPermanent
                && !undockPermanentReachesMinimumLength(tripRow.startDate, entry.timestamp());
    }

    private boolean isV700(DeviceFieldTripRow tripRow, AuditFieldTripEvent entry) {
        return entry.deviceType() == AuditDeviceType.V700
                && !v700UndockReachesMinimumLength(tripRow.startDate, entry.timestamp());
    }

    private void enrichTripRow(DeviceFieldTripRow tripRow, AuditFieldTripEvent entry) {
        if (tripRow.username == null && entry.username() != null) {
            tripRow.username = entry.username();
        }
        if (tripRow.endBasestation == null && entry.basestationId() != null) {
            tripRow.endBasestation = new BasestationInfo(entry.basestationId());
        }
        if (tripRow.endLocation == null && entry.locationId() != null) {
            tripRow.endLocation = new LocationInfo(
                    entry.locationId(), entry.locationType(), entry.locationIdentifier(),
                    entry.locationDisplayName(), entry.locationBasestationId());
        }
        // A row ended without a basestation stays open, so a later end event can still fill
        // endBasestation, but the first end date and duration are kept.
        if (tripRow.endDate == null) {
            tripRow.endDate = entry.timestamp();
        }
        if (tripRow.badgeId == null && entry.deviceShortId() != null) {
            tripRow.badgeId = entry.deviceShortId();
        }
        // startDate is always set here, because startFieldTrip fills it for every row it creates.
        if (tripRow.duration == null) {
            tripRow.duration = durationString(tripRow.startDate, tripRow.endDate);
        }
    }

    private boolean isFieldTripStarted(AuditFieldTripEvent entry, AuditFieldTripEvent lastFieldTripEntry) {
        boolean result;
        switch (lastFieldTripEntry.eventType()) {
            case DEVICE_UNDOCK_POOL:
            case DEVICE_UNDOCK_MASS:
            case DEVICE_UNDOCK_ALLOCATED:
            case DEVICE_UNDOCK_MANUAL:
            case DEVICE_UNDOCK_PERMANENT:
                startFieldTrip(lastFieldTripEntry);
                result = true;
                break;
            default:
                // The latest earlier event did not start a field trip, so the end event is dropped;
                // the device is still marked as handled.
                devicesHandled.add(entry.deviceId());
                result = false;
        }
        return result;
    }

    /**
     * Goes through all the pending in progress field trip reports and finishes any that have since ended
     */
    void finishCompletedReports() {
        Iterator<DeviceFieldTripRow> tripIterator = tripRowByDevice.values().iterator();
        while (tripIterator.hasNext()) {
            DeviceFieldTripRow trip = tripIterator.next();

            // A row ended by an event without a basestation id stays in the map and is emitted
            // only by completeReport.
            if (trip.endBasestation != null && trip.endDate != null) {
                // Rows are removed whether or not they fall in range, so out-of-range trips are
                // dropped for good.
                tripIterator.remove();
                if (isWithinReportRange(trip)) {
                    rowConsumer.accept(trip);
                }
            }
        }
    }

    boolean undockPermanentReachesMinimumLength(Date start, Date end) {
        long durationMinutes = DateUtil.secondsElapsed(start, end) / 60;
        return durationMinutes >= initSettings.getDeviceUndockPermanentMinimumTripLengthMins();
    }

    boolean v700UndockReachesMinimumLength(Date start, Date end) {
        long durationMinutes = DateUtil.secondsElapsed(start, end) / 60;
        return durationMinutes >= initSettings.getV700MinimumTripLengthMins();
    }

    String durationString(Date start, Date end) {
        long durationSeconds = DateUtil.secondsElapsed(start, end);
        Duration dur = Duration.ofSeconds(durationSeconds);
        long hours = dur.toHours();
        long minutes = dur.toMinutes() - (hours * 60);
        // Example: 3725 seconds gives 01:02:05; hours are not capped, so 90000 seconds gives
        // 25:00:00.
        long seconds = dur.getSeconds() - (hours * 60 * 60) - (minutes * 60);
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Completes the current report by passing all remaining trips within the report range to the row consumer
     */
    void completeReport() {
        // The rows left here are still open or lack an end basestation; they remain in the map
        // after being emitted.
        for (DeviceFieldTripRow trip : tripRowByDevice.values()) {
            if (isWithinReportRange(trip)) {
                rowConsumer.accept(trip);
            }
        }
    }

    /**
     * Mutable row filled field by field from the start event and then the end event; a null field
     * means none of those events carried that value.
     */
    public static class DeviceFieldTripRow {

        public String username;
        public BasestationInfo startBasestation;
        public BasestationInfo endBasestation;
        public LocationInfo startLocation;
        public LocationInfo endLocation;
        public String badgeId;
        public Date startDate;
        public Date endDate;
        public String duration;
        public boolean startedByDeviceUndockPermanent;
    }

    public static class BasestationInfo {

        public final Long id;

        public BasestationInfo(Long id) {
            this.id = id;
        }
    }

    /**
     * Copies the location fields carried on the event itself, including that location's
     * basestation id.
     */
    public static class LocationInfo {

        public final Long id;
        public final AuditLocationType type;
        public final String identifier;
        public final String displayName;
        public final Long basestationId;

        public LocationInfo(
                Long id,
                AuditLocationType type,
                String identifier,
                String displayName,
                Long basestationId) {
            this.id = id;
            this.type = type;
            this.identifier = identifier;
            this.displayName = displayName;
            this.basestationId = basestationId;
        }
    }
}
