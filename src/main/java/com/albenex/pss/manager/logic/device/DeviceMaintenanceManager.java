package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scheduled device maintenance once a day at the configured hour (local time), when
 * enabled. The schedule is fixed when the manager is created.
 */
public class DeviceMaintenanceManager {
    private static final Log LOG = Log.makeLog();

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
        long initialDelayMs = Duration.between(ZonedDateTime.now(), next.atZone(ZoneId.systemDefault())).toMillis();
        LOG.info("Scheduled device maintenance daily at %s:00, next at %s", startHour, next);
        LocalDateTime first = next;
        executor.schedule("device-maintenance", new Runnable() {
            private LocalDateTime at = first;

            @Override
            public void run() {
                try {
                    maintenance.run();
                } catch (RuntimeException e) {
                    LOG.error(e, "Scheduled device maintenance failed");
                }
                // The next run is at the configured hour of the next day in local time, however long
                // this run took and whether the clocks changed for daylight saving since.
                at = at.plusDays(1);
                executor.schedule("device-maintenance", this,
                        Duration.between(ZonedDateTime.now(), at.atZone(ZoneId.systemDefault())).toMillis(),
                        TimeUnit.MILLISECONDS);
            }
        }, initialDelayMs, TimeUnit.MILLISECONDS);
    }
}
