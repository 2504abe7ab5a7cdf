/*
 * Holds the current live-stats report and the cumulative frame and byte counters that collation
 * differences. On db core nodes with live stats enabled, logicInitComplete starts one daemon
 * thread running a LiveStatCollator at a fixed interval; the collator reads the latest entry
 * through getPreviousEntry and stores its result through receiveNewEntry, which then notifies
 * listeners. The atomic counters only grow: buildWorkerReport turns them into deltas since its own
 * last call, and trackWorkerStats adds deltas reported by workers. The report is read and replaced
 * under a single lock, and readers get new objects built under that lock.
 */
package com.albenex.pss.manager.logic.livestats;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsWorkerReportAdto;
import com.albenex.pss.manager.webserver.api.dto.livestats.LiveStatsEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.livestats.LiveStatsReportAdto;
import com.albenex.pss.mediaserver.MediaRequestStatsTracker;
import com.albenex.pss.util.Log;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class LiveStatsTracker implements MediaRequestStatsTracker {
    private static final Log LOG = Log.makeLog();

    /**
     * Five minutes in milliseconds, passed to the session summary as its idle timeout.
     */
    public static final long USERS_IDLE_TIMEOUT = 5 * 60 * 1000;

    /**
     * Guards liveStatsReport and the two previous-total fields.
     */
    private final Object lock = new Object();
    private final PssServerListenerSet listeners;

    private final long updateInterval;

    private final LiveStatsReportAdto liveStatsReport;

    private boolean enabled;
    private ScheduledThreadPoolExecutor executor;

    private final AtomicLong mediaFramesProcessed = new AtomicLong();
    private final AtomicLong footageBytesWritten = new AtomicLong();

    /**
     * Totals as of the last buildWorkerReport call, used to turn the running counters into deltas.
     */
    private long previousFootageBytesWrittenTotal = 0;
    private long previousMediaFramesProcessedTotal = 0;

    public LiveStatsTracker(InitSettings initSettings, PssServerListenerSet listeners) {
        this.listeners = listeners;
        this.enabled = initSettings.liveStatsEnabled();
        this.updateInterval = initSettings.liveStatsInterval();
        liveStatsReport = createLiveStatsReport();
    }

    /**
     * Leaves executor null when live stats are disabled or the node is not db core;
     * serverShuttingDown allows for that.
     */
    public void logicInitComplete(Logic logic) {
        if(enabled && !logic.gridLogic().isDbCore()) {
            // only db core nodes collate live stats
            LOG.info("LiveStats collation disabled for worker nodes.");
            this.enabled = false;
        }

        if(enabled) {
            executor = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "LiveStatCollator");
                t.setDaemon(true);
                return t;
            });

            // Delayed runs that are still pending are dropped once the executor shuts down.
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

            LiveStatCollator collator = new LiveStatCollator(this, logic);

            // The first run happens one interval after start, then every interval after that.
            executor.scheduleAtFixedRate(collator, updateInterval, updateInterval, TimeUnit.MILLISECONDS);
        }
    }

    public void serverShuttingDown() {
        try {
            if (executor != null) {
                executor.shutdownNow();
            }
        } catch (Throwable t) {
            LOG.error("Error shutting down LiveStats executor");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public LiveStatsReportAdto getLatestStats(Date historySince) {
        synchronized (lock) {
            return new LiveStatsReportAdto(liveStatsReport, historySince);
        }
    }

    public void trackFootageBytesWritten(long bytes) {
        footageBytesWritten.addAndGet(bytes);
    }

    @Override
    public void trackMediaFramesProcessed(long frames) {
        mediaFramesProcessed.addAndGet(frames);
    }

    public void trackWorkerStats(LiveStatsWorkerReportAdto liveStats) {
        synchronized (lock) {
            trackMediaFramesProcessed(liveStats.mediaFramesProcessed);
            trackFootageBytesWritten(liveStats.footageBytesWritten);
        }
    }

    /**
     * Totals of 1,000 then 1,500 at two successive calls report 1,000 and then 500. The lock keeps
     * two concurrent callers from reporting the same delta twice.
     */
    public LiveStatsWorkerReportAdto buildWorkerReport() {
        LiveStatsWorkerReportAdto workerReport;

        synchronized (lock) {
            workerReport = new LiveStatsWorkerReportAdto();

            long footageBytesWrittenTotal = footageBytesWritten.get();
            long mediaFramesProcessedTotal = mediaFramesProcessed.get();

            workerReport.footageBytesWritten = footageBytesWrittenTotal - previousFootageBytesWrittenTotal;
            workerReport.mediaFramesProcessed = mediaFramesProcessedTotal - previousMediaFramesProcessedTotal;

            previousFootageBytesWrittenTotal = footageBytesWrittenTotal;
            previousMediaFramesProcessedTotal = mediaFramesProcessedTotal;
        }

        return workerReport;
    }

    /**
     * The seed snapshot is stamped with the construction time, so the first collation has a
     * baseline time and totals to difference against.
     */
    private LiveStatsReportAdto createLiveStatsReport() {
        LiveStatsReportAdto report = new LiveStatsReportAdto();
        report.updateInterval = updateInterval;
        LiveStatsEntryAdto latest = new LiveStatsEntryAdto();
        latest.time = new Date();
        report.addSnapshot(latest);
        return report;
    }

    LiveStatsEntryAdto getPreviousEntry() {
        synchronized (lock) {
            return new LiveStatsEntryAdto(liveStatsReport.latest);
        }
    }

    void receiveNewEntry(LiveStatsEntryAdto entry) {
        synchronized (lock) {
            liveStatsReport.addSnapshot(entry);
            liveStatsReport.updateTime = new Date();
            liveStatsReport.updateInterval = updateInterval;
        }

        // Listeners are notified outside the lock, after the new snapshot is in place.
        listeners.fireLiveStatsUpdated();
    }

    long getFootageBytesWritten() {
        return footageBytesWritten.get();
    }

    long getMediaFramesProcessed() {
        return mediaFramesProcessed.get();
    }
}
