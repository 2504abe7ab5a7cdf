package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps suspended ("mothballed") partial downloads so that a later download of the same file from
 * the same device can carry on from them. A mothballed download is released (its data freed and
 * the abandon audited) after download.suspendSecs, when more than download.suspendMaxCount are kept
 * or their data passes download.suspendMaxSize (oldest first), when the file has been completed
 * elsewhere, or when mothballing is turned off.
 */
public class MothballedDownloadManager {

    private static final Log LOG = Log.makeLog();

    private final ScheduledExecutorService executor;
    private final InitSettings initSettings;
    /** in the order they were mothballed, oldest first */
    private final Map<MothballedDownload.MothballedDownloadKey, Entry> downloads = new LinkedHashMap<>();
    private volatile boolean enabled;

    private static class Entry {
        final MothballedDownload download;
        ScheduledFuture<?> timeout;

        Entry(MothballedDownload download) {
            this.download = download;
        }
    }

    public MothballedDownloadManager(ScheduledExecutorService executor, InitSettings initSettings, boolean enabled) {
        this.executor = executor;
        this.initSettings = initSettings;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Turns mothballing on or off; turning it off releases everything kept.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            List<MothballedDownload> all;
            synchronized (this) {
                all = new ArrayList<>();
                for (Entry entry : downloads.values()) {
                    cancelTimeout(entry);
                    all.add(entry.download);
                }
                downloads.clear();
            }
            for (MothballedDownload download : all) {
                release(download, "Mothballed downloads disabled");
            }
        }
    }

    /**
     * Keeps a suspended download (replacing, and releasing, any kept for the same device and file)
     * and releases the oldest ones beyond the limits.
     */
    public void mothballDownload(MothballedDownload download) {
        List<MothballedDownload> toRelease = new ArrayList<>();
        synchronized (this) {
            Entry old = downloads.remove(download.getKey());
            if (old != null) {
                cancelTimeout(old);
                if (old.download != download) {
                    toRelease.add(old.download);
                }
            }
            Entry entry = new Entry(download);
            downloads.put(download.getKey(), entry);
            int timeoutSecs = initSettings.getMothballedDownloadTimeoutSecs();
            entry.timeout = executor.schedule(() -> timedOut(download), timeoutSecs, TimeUnit.SECONDS);
            LOG.info("Mothballed download %s %s (%d kept)", download.getDevice(), download.getFileName(), downloads.size());

            int maxCount = initSettings.getMothballedDownloadMaxCount();
            long maxSize = initSettings.getMothballedDownloadMaxSize();
            long totalSize = 0;
            for (Entry e : downloads.values()) {
                totalSize += e.download.getSpaceConsumed();
            }
            Iterator<Entry> it = downloads.values().iterator();
            while (it.hasNext() && (downloads.size() > maxCount || totalSize > maxSize)) {
                Entry oldest = it.next();
                it.remove();
                cancelTimeout(oldest);
                totalSize -= oldest.download.getSpaceConsumed();
                toRelease.add(oldest.download);
            }
        }
        for (MothballedDownload old : toRelease) {
            release(old, "Mothballed download limit reached");
        }
    }

    /**
     * Takes out the download kept for the device's file, for the caller to restore; null when
     * none is kept.
     */
    public MothballedDownload retrieveDownload(Device device, String fileName) {
        synchronized (this) {
            Entry entry = downloads.remove(new MothballedDownload.MothballedDownloadKey(device, fileName));
            if (entry == null) {
                return null;
            }
            cancelTimeout(entry);
            LOG.info("Retrieved mothballed download %s %s", device, fileName);
            return entry.download;
        }
    }

    /**
     * Releases the download kept for a file, if any (for example once the file has been completed
     * another way).
     */
    public void releaseDownloadIfExists(DeviceFile file, String reason) {
        MothballedDownload download = retrieveDownload(file.getDevice(), file.getName());
        if (download != null) {
            release(download, reason);
        }
    }

    private void timedOut(MothballedDownload download) {
        boolean kept;
        synchronized (this) {
            Entry entry = downloads.get(download.getKey());
            kept = entry != null && entry.download == download;
            if (kept) {
                downloads.remove(download.getKey());
            }
        }
        if (kept) {
            release(download, "Mothballed download timed out");
        }
    }

    private static void cancelTimeout(Entry entry) {
        if (entry.timeout != null) {
            entry.timeout.cancel(false);
        }
    }

    private static void release(MothballedDownload download, String reason) {
        LOG.info("Releasing mothballed download %s %s: %s", download.getDevice(), download.getFileName(), reason);
        download.releaseAsync(reason, () -> {
        });
    }
}
