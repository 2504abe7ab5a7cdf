package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scheduled device maintenance once a day at the configured hour (local time), when
 * enabled. The schedule is fixed when the manager is created.
 */
public class DeviceMaintenanceManager {
    private static final Log LOG = Log.makeLog();
    private static final long DAY_MS = TimeUnit.DAYS.toMillis(1);

    public DeviceMaintenanceManager(TracingExecutor executor, boolean enabled, int hour, Runnable maintenance) {
        if (!enabled) {
            LOG.info("Scheduled device maintenance is disabled");
            return;
        }
        int startHour = Math.floorMod(hour, 24);
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.toLocalDate().atTime(startHour, 0);
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        long initialDelayMs = Duration.between(now, next).toMillis();
        LOG.info("Scheduled device maintenance daily at %s:00, next at %s", startHour, next);
        executor.scheduleWithFixedDelay("device-maintenance", () -> {
            try {
                maintenance.run();
            } catch (RuntimeException e) {
                LOG.error(e, "Scheduled device maintenance failed");
            }
        }, initialDelayMs, DAY_MS, TimeUnit.MILLISECONDS);
    }
}
