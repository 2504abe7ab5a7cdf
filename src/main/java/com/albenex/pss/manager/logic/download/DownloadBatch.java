/*
 * Queues one device's downloads and runs them one at a time as a scheduled batch. The scheduler
 * calls startWork, which starts either the head of a priority queue or the head's first
 * prerequisite. Each download reports back through downloadStopped, which either requeues it or,
 * once it has terminated, drops it, unlinks its dependencies and ends the work item. Queue order,
 * batch priority, required bandwidth and a round-robin timestamp stored on the device controller
 * together decide when the batch runs. Listener notifications run on the manager's executor.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.scheduler.ScheduledBatch;
import com.albenex.pss.manager.logic.download.scheduler.SchedulerResource;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class DownloadBatch extends ScheduledBatch {

    private static final Log LOG = Log.makeLog();
    private final DeviceController dc;
    private DownloadBatchListener listener;
    /**
     * Ordered by Entry.compareTo, so an entry's priority fields may change only while it is out of
     * the queue; every path here removes or withholds the entry, reprioritises it, then adds it.
     */
    private final PriorityQueue<Entry> downloads = new PriorityQueue<>();
    private long downloadBandwidthRequired;
    private DownloadBandwidthManager bandwidthManager;
    private final DownloadManager manager;
    private final DownloadBatchStatus status = new DownloadBatchStatus();
    /**
     * Head of the queue when work started; null whenever nothing is running, which lets startWork
     * begin and reportBlockedDownloadState report.
     */
    private Entry currentEntry;
    /**
     * Entry whose download is actually running: the head itself or, if the head has prerequisites,
     * its first prerequisite.
     */
    private Entry actualCurrentEntry;
    /**
     * True from construction until start is called with paused false; while set, computeResources
     * asks the manager for its paused resources.
     */
    private boolean externallyPaused;
    /**
     * Highest batchPriority of any queued entry; raised when entries are added or promoted and
     * recomputed when a download stops.
     */
    private int batchPriority;
    /**
     * Start of the current work window; set by the first startWork and cleared when a finished
     * download moves the round-robin order.
     */
    private Long batchWorkStartTime;
    /**
     * Round-robin timestamp handed to the scheduler; stored on the device controller so a new
     * batch for the same device reuses it.
     */
    private long roundRobinOrder;
    private long minWorkTimeMs;
    private AuditLocation latestLocation;

    public DownloadBatch(DeviceController dc, DownloadManager manager, DownloadBatchListener listener) {
        this.dc = dc;
        this.manager = manager;
        this.listener = listener;
        this.externallyPaused = true;
        if (manager != null)
            minWorkTimeMs = manager.getBatchWorkTimeMs();
        if (dc != null) {
            Long rro = dc.getDownloadRoundRobinOrder();
            if (rro != null) {
                roundRobinOrder = rro;
            } else {
                dc.setDownloadRoundRobinOrder(roundRobinOrder = System.currentTimeMillis());
            }
            updateLatestLocation();
        } else {
            roundRobinOrder = System.currentTimeMillis();
        }
    }

    public String getDeviceId() {
        return dc.getDevice().getLongId();
    }

    @Override
    public String toString() {
        return "DownloadBatch " + getDeviceId() + " Downloads: " + downloads.size();
    }

    /**
     * Reschedules only when the required bandwidth or the bandwidth manager actually changes;
     * repeating the same values does nothing.
     */
    public synchronized void setup(long downloadBandwidthRequired, DownloadBandwidthManager bandwidthManager) {
        if (this.downloadBandwidthRequired != downloadBandwidthRequired || this.bandwidthManager != bandwidthManager) {
            this.downloadBandwidthRequired = downloadBandwidthRequired;
            this.bandwidthManager = bandwidthManager;
            reschedule();
        }
    }

    public synchronized boolean isFinished() {
        return downloads.isEmpty();
    }

    public DownloadBatchStatus getDownloadBatchStatus() {
        return status;
    }

    /**
     * Queue tiers in ordinal order: a lower ordinal runs first, so reordering these constants
     * changes download order.
     */
    static private enum DownloadPriority {
        CANCELLING,
        METADATA,
        PAUSED_PRIORITISED,
        PRIORITISED,
        PAUSED,
        NORMAL,
        INCIDENT,
        ROUTINE_RECORDING
    }

    public interface DownloadBatchEntry {
        DownloadImpl getDownload();
    }

    /**
     * Groups additions and dependency links so that sorting, rescheduling and preemption happen
     * once, on close. It takes no lock of its own; addDownload below uses it while holding the
     * batch monitor.
     */
    public class BatchUpdate implements Closeable {
        /**
         * One shared promotion time for every prioritised download added in this update, so those
         * downloads tie on time and fall back to filename order.
         */
        Date prioritisedTime = new Date();
        boolean reschedule, preemptCurrentIfRequired;
        /**
         * Holds dependency lists to sort on close; a list equal in content to one already held is
         * sorted when its dependency is added.
         */
        HashSet<List<Entry>> entriesToSort = new HashSet<>();

        public DownloadBatchEntry addDownload(DownloadImpl download, boolean prioritised) {
            Entry e = new Entry(download, prioritised ? prioritisedTime : null);
            // Registers downloadStopped as the callback through which the download reports back to
            // this batch.
            download.setup(manager.getExecutor(), manager.getAnalysisExecutor(), DownloadBatch.this::downloadStopped,
                    manager::downloadBytesReceived, manager.getMothballer());
            e.reprioritise();
            downloads.add(e);
            if (e.batchPriority > batchPriority) {
                batchPriority = e.batchPriority;
                reschedule = true;
            } else if (downloads.size() == 1) {
                reschedule = true;
            }
            if (prioritised)
                preemptCurrentIfRequired = true;
            updateLatestLocation();
            return e;
        }

        public void addDownloadDependency(DownloadBatchEntry downloadFirst, DownloadBatchEntry downloadAfter) {
            if (!downloads.contains(downloadFirst)) {
                LOG.info("Ignored download dependency between %s (missing) and %s",
                        downloadFirst.getDownload().getRemoteFilename(),
                        downloadAfter.getDownload().getRemoteFilename());
            } else if (!downloads.contains(downloadAfter)) {
                LOG.info("Ignored download dependency between %s and %s (missing)",
                        downloadFirst.getDownload().getRemoteFilename(),
                        downloadAfter.getDownload().getRemoteFilename());
            } else {
                LOG.info("Download dependency: %s will download before %s",
                        downloadFirst.getDownload().getRemoteFilename(),
                        downloadAfter.getDownload().getRemoteFilename());
                // An entry's downloadBefore list holds the entries waiting on it; its
                // downloadAfter list holds the entries it waits on.
                Entry df = (Entry) downloadFirst, da = (Entry) downloadAfter;
                df.downloadBefore.add(da);
                da.downloadAfter.add(df);
                // A single prerequisite needs no sorting; longer lists are sorted so that
                // getNextDownloadEntry picks metadata first, then the lowest filename.
                if (da.downloadAfter.size() > 1 && !entriesToSort.add(da.downloadAfter))
                    da.downloadAfter.sort(entryDependencyComparator);
            }
        }

        @Override
        public void close() {
            // Sorting comes before rescheduling so that the batch starts the right prerequisite.
            for (List<Entry> depEntries : entriesToSort)
                depEntries.sort(entryDependencyComparator);
            if (reschedule)
                reschedule();
            if (preemptCurrentIfRequired)
                preemptCurrentIfRequired();
        }

    }

    public BatchUpdate startUpdate() {
        return new BatchUpdate();
    }

    public synchronized void addDownload(DownloadImpl download) {
        try (BatchUpdate batch = startUpdate()) {
            batch.addDownload(download, false);
        }
    }

    /**
     * Entries that are null or no longer queued are skipped. Every entry promoted here gets the
     * same timestamp, newer than any earlier promotion, so they move ahead of earlier promotions
     * with the same tier and score. Preemption is checked even when the batch priority does not
     * rise.
     */
    public synchronized void prioritiseDownloads(List<DownloadBatchEntry> prioritisedDownloads) {
        boolean reschedule = false;
        Date prioritisedTime = new Date();
        for (DownloadBatchEntry download : prioritisedDownloads) {
            Entry entry = (Entry) download;
            if (entry != null && downloads.remove(entry)) {
                entry.promotionTime = prioritisedTime;
                entry.reprioritise();
                downloads.add(entry);
                if (entry.batchPriority > batchPriority) {
                    batchPriority = entry.batchPriority;
                    reschedule = true;
                }
            }
        }
        if (reschedule) {
            reschedule();
        }
        preemptCurrentIfRequired();
    }

    public synchronized void abandonAll(DownloadStatus.AbandonCause cause) {
        // Iterates over a copy so that removals from the queue during the loop do not disturb
        // iteration.
        for (Entry e : new ArrayList<>(downloads)) {
            e.download.abandon(cause);
        }
    }

    public synchronized void cancelAllDownloads(AuditSession auditSession) {
        for (Entry e : new ArrayList<>(downloads))
            e.download.cancel(auditSession);
    }

    /**
     * For a new batch, an empty queue only notifies the listener, and the batch is never
     * submitted; otherwise the batch is handed to the manager. For a batch already started,
     * nothing happens unless the paused flag changes or a reschedule is requested.
     */
    public synchronized void start(boolean paused, boolean reschedule) {
        if (isNew()) {
            externallyPaused = paused;
            if (downloads.isEmpty()) {
                manager.getExecutor().execute(() -> listener.batchStateChanged());
            } else {
                if (!paused || reschedule)
                    reportBlockedDownloadState();
                manager.submitBatch(this);
            }
        } else if (externallyPaused != paused || reschedule) {
            externallyPaused = paused;
            if (!paused)
                reportBlockedDownloadState();
            reschedule();
        }
    }

    public synchronized void pause() {
        externallyPaused = true;
        pauseWork();
    }

    /**
     * Does nothing while a download runs; otherwise the download that would run next, the head or
     * its first prerequisite, updates the device status.
     */
    private void reportBlockedDownloadState() {
        if (currentEntry == null) {
            Entry e = downloads.peek();
            if (e != null) {
                // Only the download at the head of the queue reports its
                // blocked state.
                e.getNextDownloadEntry().download.updateDeviceStatus();
            }
        }
    }

    public synchronized void getDownloads(Collection<DownloadImpl> result) {
        for (Entry e : downloads)
            result.add(e.download);
    }

    public synchronized DownloadImpl findDownloadForVideoFile(VideoFile vf) {
        for (Entry e : downloads) {
            if (vf.equals(e.download.getMediaFile()))
                return e.download;
        }
        return null;
    }

    @Override
    protected boolean hasPendingWork() {
        return !downloads.isEmpty();
    }

    @Override
    protected List<SchedulerResource> computeResources() {
        // Paused batches are scheduled against the manager's paused resources rather than those of
        // their bandwidth manager.
        return externallyPaused ? manager.getResourcesForPaused()
                : manager.getResourcesForBandwidthManager(bandwidthManager);
    }

    @Override
    protected int computePriority() {
        // The field is read once so the null check and the call see the same manager. The 512
        // bonus exceeds the largest entry score, 257 (paused 1 plus promoted 256), so a
        // high-priority batch outranks any batch without the bonus.
        DownloadBandwidthManager bwm = bandwidthManager;
        int result = batchPriority;
        if (bwm != null && bwm.isHighPriorityDownload())
            result += 512;
        return result;
    }

    @Override
    protected long computeRoundRobinOrder() {
        return roundRobinOrder;
    }

    @Override
    protected long computeBandwidthRequired() {
        // Capped by the manager's maximum: for example, a requirement of 5000000 under a maximum
        // of 2000000 reports 2000000.
        if (bandwidthManager != null)
            return Math.min(bandwidthManager.getMaximumBandwidth(), downloadBandwidthRequired);
        return downloadBandwidthRequired;
    }

    @Override
    protected synchronized void startWork() {
        // Does nothing while a download is already running. With an empty queue, the work item
        // ends at once so the scheduler can move on.
        if (currentEntry == null) {
            currentEntry = downloads.peek();
            if (currentEntry != null) {
                if (batchWorkStartTime == null) {
                    batchWorkStartTime = System.currentTimeMillis();
                }
                // May run a prerequisite instead of the head; the batch status's error flag is
                // passed to the download as it starts.
                actualCurrentEntry = currentEntry.getNextDownloadEntry();
                actualCurrentEntry.download.startAsync(status.getHasErrors());
                // Refresh the location once the download has started.
                updateLatestLocation();
            } else {
                workItemFinished();
            }
        }
    }

    @Override
    protected synchronized void pauseWork() {
        if (actualCurrentEntry != null) {
            actualCurrentEntry.download.pause(DownloadStatus.PauseCause.Requested);
        }
    }

    /**
     * Pauses the running download when the queue head is now a different entry in a different
     * tier. For example, a NORMAL download is paused once a PRIORITISED entry reaches the head,
     * while entries in the same tier never preempt each other.
     */
    private void preemptCurrentIfRequired() {
        if (currentEntry != null && !downloads.isEmpty()) {
            Entry highestPriorityDownload = downloads.peek();
            if (currentEntry != null) {
                if (highestPriorityDownload != currentEntry && highestPriorityDownload.priority != currentEntry.priority) {
                    LOG.warn("Prempting download %s for download %s", actualCurrentEntry.download, downloads.peek().download);
                    actualCurrentEntry.download.pause(DownloadStatus.PauseCause.Requested);
                }
            }
        }
    }

    /**
     * Matches on the identity of the download and returns null if it is not queued.
     */
    public DownloadBatchEntry findEntry(DownloadImpl download) {
        for (Entry e : downloads) {
            if (e.download == download)
                return e;
        }
        return null;
    }

    /**
     * PriorityQueue has no keyed lookup, so finding the entry is a linear scan by download
     * identity.
     */
    private Entry removeDownload(DownloadImpl download) {
        Iterator<Entry> it = downloads.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.download == download) {
                it.remove();
                return e;
            }
        }
        return null;
    }

    /**
     * Callback from a download when it stops. A download that has not terminated is requeued with
     * a fresh priority, since its state may now be paused or mothballed; a terminated one is
     * recorded as finished and its dependency links are removed.
     */
    private synchronized void downloadStopped(DownloadImpl download, boolean terminated) {
        // Only the running download clears the current entries; a queued download that stops
        // leaves the running one alone.
        boolean wasRunning = actualCurrentEntry != null && actualCurrentEntry.download == download;
        if (wasRunning) {
            currentEntry = null;
            actualCurrentEntry = null;
        }
        int oldBatchPriority = batchPriority;
        Entry entry = removeDownload(download);
        if (entry != null) {
            if (!terminated) {
                entry.reprioritise();
                downloads.add(entry);
            } else {
                status.recordFinishedDownload(download);
                entry.downloadCompleted();
                long now = System.currentTimeMillis();
                // The round-robin order moves only once the batch has worked longer than
                // minWorkTimeMs, or when there is no start time or the clock went backwards. For
                // example, with minWorkTimeMs 60000 and work starting at 1000000, a download
                // finishing at 1030000 keeps the order, while one finishing at 1070000 takes a new
                // timestamp and starts a new window.
                if (batchWorkStartTime == null || now < batchWorkStartTime || now > (batchWorkStartTime +
                        minWorkTimeMs)) {
                    roundRobinOrder = System.currentTimeMillis();
                    if (dc != null)
                        dc.setDownloadRoundRobinOrder(roundRobinOrder);
                    batchWorkStartTime = null;
                }
                rescheduleDownloadsIfConnectedOverWifi(download);
            }
            // Recomputed from scratch because the removed entry may have held the maximum.
            batchPriority = 0;
            for (Entry e : downloads)
                batchPriority = Math.max(batchPriority, e.batchPriority);
        }
        if (!externallyPaused)
            reportBlockedDownloadState();
        // A running download ends the work item, which lets the scheduler decide again; otherwise
        // only a change in batch priority calls for a reschedule.
        if (wasRunning)
            workItemFinished();
        else if (batchPriority != oldBatchPriority)
            reschedule();
        if (downloads.isEmpty()) {
            // The stored order is cleared only after an error-free batch, so after errors the
            // device keeps its stored order for its next batch.
            if (dc != null && !status.getHasErrors())
                dc.setDownloadRoundRobinOrder(null);
            // The listener is called on the executor rather than directly under this batch's lock.
            manager.getExecutor().execute(() -> listener.batchStateChanged());
        }
    }

    private void rescheduleDownloadsIfConnectedOverWifi(DownloadImpl download) {
        if (download.getDeviceController().isConnectedOverWifi()) {
            // Copies the resources under the lock and hands the copy to the executor, so the
            // manager's update runs later, on another thread, with a fixed set.
            HashSet<SchedulerResource> requiredResources = new HashSet<>(getRequiredResources());
            manager.getExecutor()
                    .execute(() -> manager.updateSpeedOfPendingDownloadsThatUseResources(requiredResources));
        }
    }

    public AuditLocation getLatestLocation() {
        updateLatestLocation();
        return latestLocation;
    }

    private void updateLatestLocation() {
        // Keeps the last known location when the device controller returns null.
        AuditLocation newLocation = dc.getAuditLocation();
        if (newLocation != null)
            latestLocation = newLocation;
    }

    /**
     * Orders prerequisites with metadata first (Boolean.compare puts false first, hence the
     * negation), then by ascending remote filename; for example, metadata "b" comes before
     * non-metadata "a".
     */
    static final Comparator<Entry> entryDependencyComparator = (e1, e2) -> {
        int c = Boolean.compare(e1.download.isMetadata(), e2.download.isMetadata());
        if (c != 0) {
            return -c;
        }
        return e1.download.getRemoteFilename().compareTo(e2.download.getRemoteFilename());
    };

    /**
     * Queue element that wraps one download with its tier, priority score, promotion time and
     * dependency links.
     */
    private class Entry implements Comparable<Entry>, DownloadBatchEntry {
        DownloadPriority priority;
        int batchPriority;
        DownloadImpl download;
        Date promotionTime;

        List<Entry> downloadAfter = new ArrayList<>(), downloadBefore = new ArrayList<>();

        Entry(DownloadImpl download, Date promotionTime) {
            this.download = download;
            this.promotionTime = promotionTime;
        }

        /**
         * Supports one level of dependencies: the first prerequisite runs in place of this entry,
         * and if that prerequisite has prerequisites of its own, it still runs, with only a log
         * line.
         */
        Entry getNextDownloadEntry() {
            if (downloadAfter.isEmpty()) {
                return this;
            } else {
                Entry result = downloadAfter.get(0);
                if (!result.downloadAfter.isEmpty()) {
                    LOG.info("Running download in wrong depedency order (%s should be after %s); multi-level " +
                            "dependency graph not supported", result.download.getRemoteFilename(),
                            result.downloadAfter.get(0).download.getRemoteFilename());
                }
                return result;
            }
        }

        /**
         * Unlinks this entry from both sides, so entries that waited on it no longer do.
         */
        void downloadCompleted() {
            for (Entry e : downloadBefore)
                e.downloadAfter.remove(this);
            downloadBefore.clear();
            for (Entry e : downloadAfter)
                e.downloadBefore.remove(this);
            downloadAfter.clear();
        }

        /**
         * Orders by lower tier ordinal first, then higher batchPriority, then promoted before
         * unpromoted with the newer promotion first, then filename. Filenames sort ascending for
         * metadata or when this entry's oldest-first flag is set, otherwise descending; for
         * example, NORMAL entries "a" and "b" with the flag off run "b" first.
         */
        @Override
        public int compareTo(Entry e) {
            int c;
            c = Integer.compare(priority.ordinal(), e.priority.ordinal());
            if (c != 0)
                return c;
            c = -Integer.compare(batchPriority, e.batchPriority);
            if (c != 0)
                return c;
            if (promotionTime != null || e.promotionTime != null) {
                if (e.promotionTime == null)
                    return -1;
                else if (promotionTime == null)
                    return 1;
                else {
                    c = -Long.compare(promotionTime.getTime(), e.promotionTime.getTime());
                    if (c != 0)
                        return c;
                }
            }

            if (priority == DownloadPriority.METADATA || downloadOldestFilesFirst) {
                return download.getRemoteFilename().compareTo(e.download.getRemoteFilename());
            } else {
                return -download.getRemoteFilename().compareTo(e.download.getRemoteFilename());
            }
        }

        /**
         * Copied from the device controller by each reprioritise, so a changed setting applies
         * only to entries reprioritised after the change.
         */
        boolean downloadOldestFilesFirst = false;

        /**
         * Called only while the entry is out of the queue. For example, a paused, promoted video
         * gets PAUSED_PRIORITISED with a score of 1 + 256 = 257, while a pending promoted download
         * that should follow videos gets INCIDENT with 256.
         */
        void reprioritise() {
            downloadOldestFilesFirst = dc.getDownloadOldestFilesFirst();
            batchPriority = 0;
            switch (download.getState()) {
            case sCancelling:
                priority = DownloadPriority.CANCELLING;
                break;
            case sWaitingMothballed:
            case sPaused:
                if (download.isMetadata()) {
                    priority = DownloadPriority.METADATA;
                } else if (promotionTime != null) {
                    priority = DownloadPriority.PAUSED_PRIORITISED;
                } else {
                    priority = DownloadPriority.PAUSED;
                }
                // Prefer to rerun paused downloads over the normal tier
                batchPriority++;
                break;
            default:
                // Checked first, so the INCIDENT tier takes precedence over metadata and promotion
                // for such downloads.
                if (download.shouldDownloadAfterVideos()) {
                    priority = DownloadPriority.INCIDENT;
                } else if (download.isMetadata()) {
                    priority = DownloadPriority.METADATA;
                } else if (promotionTime != null) {
                    priority = DownloadPriority.PRIORITISED;
                } else if (download.isRoutineRecording()) {
                    priority = DownloadPriority.ROUTINE_RECORDING;
                } else {
                    priority = DownloadPriority.NORMAL;
                }
                break;
            }
            if (promotionTime != null)
                batchPriority += 256;
        }

        @Override
        public DownloadImpl getDownload() {
            return download;
        }
    }

    /**
     * Replaces the listener for good, so the earlier listener gets no more calls; an interrupt
     * ends the wait and restores the interrupt flag.
     */
    public synchronized void waitUntilComplete() {
        // notifyAll needs the monitor, so the listener, which runs on the executor thread, takes
        // the batch lock first.
        listener = () -> {
            synchronized (DownloadBatch.this) {
                DownloadBatch.this.notifyAll();
            }
        };
        try {
            // The listener wakes us when the batch state changes; as a
            // fallback, time out every 20s and check the state again.
            while (!isFinished())
                this.wait(20000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Scans the queued downloads under the batch lock and returns true on the first image capture
     * file.
     */
    public boolean hasImageCaptureFile() {
        synchronized (this) {
            for (Entry e : downloads) {
                if (e.download.isImageCaptureFile())
                    return true;
            }
            return false;
        }
    }

}
