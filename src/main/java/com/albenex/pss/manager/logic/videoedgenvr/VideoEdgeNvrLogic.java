/*
 * Tracks video edge NVRs and the numbered file records handed out to them. When an NVR asks for
 * files, it is looked up or created, then given up to 50 records, topped up by wrapping recent
 * videos in new records that carry the NVR's next sequence number. Acknowledgements and failures
 * reported back by the NVR mark records as downloaded. A tidy-up runs once at creation and then
 * daily: it removes records whose video is deleted, and NVRs not connected within the configured
 * number of days. Registered media listeners are called on each completed download and dropped
 * once they return true.
 */
package com.albenex.pss.manager.logic.videoedgenvr;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.webserver.api.dto.VideoEdgeNvrAcknowledgmentAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoEdgeNvrLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();
    /**
     * Handle of the pending tidy-up, replaced each time the task reschedules itself and cancelled
     * by shutdown.
     */
    private ScheduledFuture<?> tidyUpTask;
    /**
     * Upper bound on records returned by one createNvrFilesForNewVideos call; existing records
     * fill it first and new videos top up the remainder.
     */
    private static final int MAX_SEND_SIZE = 50;

    /**
     * Guarded by its own lock in add, remove and the download callback, so registration cannot
     * race with iteration during notification.
     */
    public List<VideoEdgeMediaListener> listeners = Collections.synchronizedList(new ArrayList<>());

    public VideoEdgeNvrLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Tidies up at once, schedules the next run a day later, and registers the download listener
     * that drives media listener notification.
     */
    private void initialize(PssServerListenerSet listeners) {
        this.tidyUpNvrs();
        this.scheduleTidyUpTask();
        listeners.addServerListener(new RecordingAvailableListener());
    }

    /**
     * Only this path runs initialize, so callers should use it rather than the constructor.
     */
    public static VideoEdgeNvrLogic create(Logic logic, PssServerListenerSet listeners) {
        VideoEdgeNvrLogic videoEdgeNvrLogic = new VideoEdgeNvrLogic(logic, listeners);
        videoEdgeNvrLogic.initialize(listeners);
        return videoEdgeNvrLogic;
    }

    public void addListener(VideoEdgeMediaListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(VideoEdgeMediaListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Schedules a single run one day out; each run reschedules itself after tidying, giving a
     * chain of runs a day apart.
     */
    public void scheduleTidyUpTask() {
        tidyUpTask = logic.scheduleLongTask(() -> {
            LOG.info("Running tidy Video Edge NVR tidy up");
            this.tidyUpNvrs();
            this.scheduleTidyUpTask();
        }, 1, TimeUnit.DAYS);
    }

    public void tidyUpNvrs() {
        // Unused file records go first, then stale NVRs, each in its own committed context.
        this.deleteUnusedNvrFiles();
        this.deleteUnusedNvr();
    }

    public void shutdown() {
        if (tidyUpTask != null) {
            // Passing false lets a tidy-up already in progress finish instead of interrupting it.
            tidyUpTask.cancel(false);
        }
    }

    /** A file for the video, numbered with the NVR's next sequence number. */
    public VideoEdgeNvrFile updateNvrWithVideo(VideoEdgeNvr videoEdgeNvr, VideoFile videoFile) {

        // Increments before reading, so a last number of 7 gives this file 8 and leaves the NVR at
        // 8; the record is not saved here.
        VideoEdgeNvrFile file = new VideoEdgeNvrFile(videoEdgeNvr, videoFile);
        videoEdgeNvr.setLastSequenceNumberUsed(videoEdgeNvr.getLastSequenceNumberUsed() + 1);
        file.setSequenceNumber(videoEdgeNvr.getLastSequenceNumberUsed());
        return file;
    }

    public void deleteUnusedNvrFiles() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.videoEdgeNvrFiles.deleteWhereVideoIsDeleted();
            ctxt.commit();
        }
    }

    /**
     * Returns the NVR's records with sequence numbers between start and end, optionally limited to
     * the given devices; a null or negative start is treated as 0.
     */
    public List<VideoEdgeNvrFile> createNvrFilesForNewVideos(String nvrId, List<Device> devices, Long start, Long end,
            Logic logic) {

        if (start == null || start < 0) {
            start = 0L;
        }

        // check for any videos created after this version number
        final Long nextVersionNumber = ReplicatableVersionNumber.getVersionNumberLessThanAllFutureVersionNumbers();

        try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {

            // For an existing NVR this also refreshes lastConnected, the value deleteUnusedNvr
            // judges staleness by.
            VideoEdgeNvr nvr = this.createOrUpdateNvrById(nvrId, ctxt);

            List<VideoEdgeNvrFile> nvrFiles = ctxt.db.videoEdgeNvrFiles.findBySequence(nvr, devices, start, end,
                    MAX_SEND_SIZE);
            if (nvrFiles.size() < MAX_SEND_SIZE) {
                // With 30 existing records, for example, up to 20 recent videos are fetched.
                final int fetchSize = MAX_SEND_SIZE - nvrFiles.size();
                final List<VideoFile> videos = ctxt.db.videoFiles.getRecentVideoFilesForNvr(nvr, fetchSize);
                // If the number of videos returned is less than the fetch size, there are no
                // more videos in the db for this NVR. We can safely set the version number
                // since there won't be any race conditions
                if (videos.size() < fetchSize) {
                    nvr.setLastProcessedVideoVersion(nextVersionNumber);
                }

                for (VideoFile video : videos) {
                    // Every fetched video gets a saved record, but only those from the requested
                    // devices, or all when devices is null, are added to this call's result.
                    final VideoEdgeNvrFile nvrFile = logic.videoEdgeNvrLogic().updateNvrWithVideo(nvr, video);
                    ctxt.db.videoEdgeNvrFiles.save(nvrFile);
                    if (devices == null || devices.contains(video.getDevice())) {
                        nvrFiles.add(nvrFile);
                    }
                }
            }

            // New NVR, new records, advanced sequence counter and processed version are all
            // committed together.
            ctxt.commit();

            return nvrFiles;
        }
    }

    /**
     * Looks the NVR up by id; a missing one is created and saved, an existing one has
     * lastConnected set to now.
     */
    public VideoEdgeNvr createOrUpdateNvrById(String nvrId, PssHibernateThreadContext ctxt) {
        VideoEdgeNvr nvr = ctxt.db.videoEdgeNvrs.findByNvrId(nvrId);
        if (nvr == null) {
            nvr = new VideoEdgeNvr(nvrId);
            ctxt.db.videoEdgeNvrs.save(nvr);
        } else {
            nvr.setLastConnected(DateUtil.getInstant());
        }
        return nvr;
    }

    /**
     * Deletes each NVR whose last connection is older than the configured number of days, together
     * with all its file records.
     */
    public void deleteUnusedNvr() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            List<VideoEdgeNvr> nvrs = ctxt.db.videoEdgeNvrs.findAll();

            if (nvrs == null || nvrs.isEmpty()) {
                ctxt.commit();
                return;
            }

            for (VideoEdgeNvr nvr : nvrs) {
                // With a setting of 30, an NVR last connected 31 days ago is deleted and one
                // connected 29 days ago is kept.
                if (nvr.getLastConnected().isBefore(
                        DateUtil.getInstant().minus(logic.getInitSettings().getVideoEdgeNvrDeletionDays(), ChronoUnit.DAYS))) {

                    // The NVR's records are removed before the NVR itself, since they belong to
                    // it.
                    ctxt.db.videoEdgeNvrFiles.deleteAllForNvr(nvr);
                    ctxt.db.videoEdgeNvrs.delete(nvr);
                }
            }

            ctxt.commit();
        }
    }

    /**
     * Marks the records named by sequence number in the acknowledgement and failure lists as
     * downloaded; a null or empty list is skipped.
     */
    public void acknowledgeTransfer(VideoEdgeNvr nvr, VideoEdgeNvrAcknowledgmentAdto adto) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            if (adto.acknowledgements != null && !adto.acknowledgements.isEmpty()) {
                List<VideoEdgeNvrFile> nvrFiles = ctxt.db.videoEdgeNvrFiles.findInSequenceList(nvr, adto.acknowledgements);
                for (VideoEdgeNvrFile acknowledged : nvrFiles) {
                    acknowledged.setDownloaded(true);
                }
            }

            if (adto.failures != null && !adto.failures.isEmpty()) {
                List<VideoEdgeNvrFile> nvrFiles = ctxt.db.videoEdgeNvrFiles.findInSequenceList(nvr, adto.failures);
                for (VideoEdgeNvrFile failed : nvrFiles) {
                    failed.setDownloaded(true); // Ensures that it doesn't keep failing
                    LOG.info("Nvr File failed : " + failed.getId());
                }
            }

            ctxt.commit();
        }
    }


    /**
     * Calls each media listener on a completed download, and its returned value decides whether it
     * stays registered.
     */
    private class RecordingAvailableListener implements PssServerListener.DownloadListener {

        @Override
        public void videoDownloadCompleted(VideoFile videoFile) {

            // The lock is needed because a synchronized list's iterator is not itself
            // synchronized; removing through the iterator avoids a
            // ConcurrentModificationException.
            synchronized (listeners) {
                Iterator<VideoEdgeMediaListener> listenerIterator = listeners.iterator();

                while (listenerIterator.hasNext()) {
                    if (listenerIterator.next().videoDownloadedNotification()) {
                        listenerIterator.remove();
                    }
                }
            }
        }
    }
}
