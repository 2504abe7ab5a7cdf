package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.TracingExecutor;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** When the scheduled device maintenance runs. */
class DeviceMaintenanceManagerTest {

    /** Records when each scheduled task is due; a fixed-delay task is next due one delay after its run ends. */
    private static class RecordingExecutor implements TracingExecutor {
        final List<Runnable> tasks = new ArrayList<>();
        final List<Long> fixedDelaysMs = new ArrayList<>();
        final List<ZonedDateTime> due = new ArrayList<>();

        @Override
        public void execute(String reason, Runnable r) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ScheduledFuture<?> schedule(String reason, Runnable r, long delay, TimeUnit units) {
            tasks.add(r);
            fixedDelaysMs.add(null);
            due.add(ZonedDateTime.now().plus(Duration.ofMillis(units.toMillis(delay))));
            return null;
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(String reason, Runnable r, long initialDelay, long delay, TimeUnit units) {
            tasks.add(r);
            fixedDelaysMs.add(units.toMillis(delay));
            due.add(ZonedDateTime.now().plus(Duration.ofMillis(units.toMillis(initialDelay))));
            return null;
        }

        /** Runs the last scheduled task now, and gives when it is next due. */
        ZonedDateTime runLastAndGetNextDue() {
            int last = tasks.size() - 1;
            tasks.get(last).run();
            Long fixedDelay = fixedDelaysMs.get(last);
            return (fixedDelay != null) ? ZonedDateTime.now().plus(Duration.ofMillis(fixedDelay)) : due.get(due.size() - 1);
        }
    }

    /** A run that ends at another time than the configured hour is followed by a run at the configured hour. */
    @Test
    void nextRunIsAtConfiguredHourAfterRunEndingLater() {
        int hour = (LocalDateTime.now().getHour() + 12) % 24;
        RecordingExecutor executor = new RecordingExecutor();
        new DeviceMaintenanceManager(executor, true, hour, () -> { });

        // The first run is started late, now, as a run that took hours would end.
        LocalDateTime next = executor.runLastAndGetNextDue().withZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime().plusSeconds(30);
        assertEquals(hour, next.getHour(), "next run at " + next);
        assertEquals(0, next.getMinute(), "next run at " + next);
    }
}
