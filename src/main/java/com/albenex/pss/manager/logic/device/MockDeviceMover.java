/*
 * `start` creates one scheduler thread that runs `move` with a fixed delay, and `stop` shuts it
 * down. Both are synchronized, and a repeated `start` does nothing while running. Each run reads
 * the device list from the supplier again, so devices added later are moved too. The two patterns
 * are compiled once and matched against the whole display id.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Test aid (init setting mockDeviceMovement): every few seconds moves the devices whose display id
 * matches the filter (all when none) a small random step from their current position, as fake
 * geo fixes, and marks the devices matching the stream filter as streamable over the web socket.
 * A device without a position starts at latitude and longitude 0.
 */
public class MockDeviceMover {
    private static final Log LOG = Log.makeLog();
    /**
     * Used both as the first delay and as the gap between the end of one run and the start of the
     * next.
     */
    private static final long INTERVAL_SECS = 5;
    /**
     * Each axis moves by a value in [-0.0005, 0.0005) degrees per run.
     */
    private static final double MAX_STEP_DEGREES = 0.0005;

    private final Supplier<List<DeviceController>> devices;
    private final Pattern filter;
    private final Pattern streamAvailFilter;
    private final Random random = new Random();
    private ScheduledExecutorService executor;

    public MockDeviceMover(Supplier<List<DeviceController>> devices, String filter, String streamAvailFilter) {
        this.devices = devices;
        // A null filter moves every device. An invalid expression throws PatternSyntaxException
        // from this constructor.
        this.filter = filter == null ? null : Pattern.compile(filter);
        this.streamAvailFilter = streamAvailFilter == null ? null : Pattern.compile(streamAvailFilter);
    }

    public synchronized void start() {
        if (executor == null) {
            executor = ThreadUtil.newSingleThreadScheduledExecutor("mock-device-mover", 0L, true, false);
            executor.scheduleWithFixedDelay(this::move, INTERVAL_SECS, INTERVAL_SECS, TimeUnit.SECONDS);
            LOG.info("Mock device movement started");
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts a run in progress. Clearing the field lets a later `start`
            // create a fresh executor.
            executor.shutdownNow();
            executor = null;
        }
    }

    private void move() {
        try {
            for (DeviceController dc : devices.get()) {
                String id = dc.getDisplayId();
                // This is checked before the movement filter, so a device matching only the stream
                // filter is marked streamable but not moved.
                if (streamAvailFilter != null && id != null && streamAvailFilter.matcher(id).matches()) {
                    dc.setMockStreamAvailability(DeviceStreamAvailability.WS);
                }
                // With a filter set, a device without a display id is skipped.
                if (filter != null && (id == null || !filter.matcher(id).matches())) {
                    continue;
                }
                GeoFixEntryAdto current = dc.getCurrentGeoFix();
                GeoFixEntryAdto fix = new GeoFixEntryAdto();
                // Latitude is kept within [-90, 90]. For example, 89.9998 plus a step of 0.0004
                // gives 90.0002, which becomes 90.
                fix.lat = Math.max(-90, Math.min(90, (current == null ? 0 : current.lat) + step()));
                fix.lng = (current == null ? 0 : current.lng) + step();
                fix.timeStamp = new Date();
                fix.source = GeoFixEntry.GeoLocationSource.EMBEDDED;
                dc.setCurrentGeoFix(fix, true);
            }
        } catch (RuntimeException e) {
            LOG.error(e, "Mock device movement failed");
        }
    }

    private double step() {
        // nextDouble is in [0, 1). Times 2 minus 1 gives [-1, 1), which is then scaled to the
        // maximum step.
        return (random.nextDouble() * 2 - 1) * MAX_STEP_DEGREES;
    }
}
