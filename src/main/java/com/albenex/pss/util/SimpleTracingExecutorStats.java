/*
 * Keeps per-reason task timings and reports them on a schedule. recordTask adds each task's time
 * to its reason's entry under the object lock. scheduleLogging makes the given executor call log
 * on a fixed delay. log takes the entries and clears them in one locked step, then logs each
 * reason whose share of the total reaches the threshold.
 */
package com.albenex.pss.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Task timing statistics by reason. Every interval it logs, and then clears, the reasons whose
 * tasks took at least the threshold percentage of the interval's total task time (so 0 logs every
 * reason and 101 none).
 */
public class SimpleTracingExecutorStats implements TracingExecutorStats {

    private static final Log LOG = Log.makeLog();

    private static class Entry {
        long count;
        long totalNs;
        long maxNs;
    }

    private final int thresholdPercent;
    private final int intervalSecs;
    private final Map<String, Entry> entries = new HashMap<>();

    public SimpleTracingExecutorStats(int thresholdPercent, int intervalSecs) {
        this.thresholdPercent = thresholdPercent;
        this.intervalSecs = intervalSecs;
    }

    @Override
    public synchronized void recordTask(String reason, long elapsedNs) {
        // String.valueOf groups a null reason under the key "null".
        Entry e = entries.computeIfAbsent(String.valueOf(reason), k -> new Entry());
        e.count++;
        e.totalNs += elapsedNs;
        e.maxNs = Math.max(e.maxNs, elapsedNs);
    }

    @Override
    public void scheduleLogging(ScheduledExecutorService executor, String executorName) {
        executor.scheduleWithFixedDelay(() -> log(executorName), intervalSecs, intervalSecs, TimeUnit.SECONDS);
    }

    private void log(String executorName) {
        Map<String, Entry> snapshot;
        synchronized (this) {
            // The snapshot holds the old Entry objects; recording after the clear builds new ones,
            // so formatting runs outside the lock.
            snapshot = new HashMap<>(entries);
            entries.clear();
        }
        long total = 0;
        for (Entry e : snapshot.values()) {
            total += e.totalNs;
        }
        // A zero total also keeps the division below from dividing by zero.
        if (total == 0) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Entry> me : snapshot.entrySet()) {
            Entry e = me.getValue();
            // Integer share, truncated: reasons taking 30 ms and 70 ms give 30 and 70, so a
            // threshold of 50 logs only the second.
            long percent = e.totalNs * 100 / total;
            if (percent >= thresholdPercent) {
                lines.add(String.format("%s: %d tasks, %d ms total (%d%%), %d ms max", me.getKey(), e.count,
                        e.totalNs / 1_000_000, percent, e.maxNs / 1_000_000));
            }
        }
        if (!lines.isEmpty()) {
            LOG.info("%s executor in the last %d s: %s", executorName, intervalSecs, String.join("; ", lines));
        }
    }
}
