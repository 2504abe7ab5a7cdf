/*
 * Keeps export recordings in line with the video files and export jobs that refer to them.
 * updateVideoFile adds newly seen files to an unfinished recording, and exportJobUpdated copies a
 * job's outcome onto the matching file and then onto the recording. Retry and clean-up scan every
 * stored recording. cancelRecording works in the caller's context, and every other method opens
 * its own. updateVideoFile, exportJobUpdated and cleanExportedRecords hold one shared lock while
 * they touch recordings, and the first two fire the recording-updated event only after releasing
 * it.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecording.ExportRecordingState;
import com.albenex.pss.manager.model.ExportRecordingFilter;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;
import com.albenex.pss.manager.model.ExportRecordingVideoFile.ExportRecordingFileState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the recordings tracked for export (whole recordings, made of several video files, exported
 * to an external evidence system) in step with their files and export jobs: files of a tracked
 * recording that arrive later are added to it, the recording's state follows its export jobs,
 * failed recordings can be retried, and finished recordings are removed after
 * {@code InitSettings.getExportRecordingCleanupDays()}.
 * <p>
 * A recording is complete when every one of its files is exported (or cancelled) and it
 * fails when one of its export jobs fails.
 */
public class RecordingExportLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Serialises updateVideoFile, exportJobUpdated and cleanExportedRecords; cancelRecording does
     * not take it.
     */
    private final Object lock = new Object();
    /**
     * Read by updateVideoFile on whatever thread calls it, hence volatile; no other method checks
     * it.
     */
    private volatile boolean shutdown;

    public RecordingExportLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void initialise() {
        shutdown = false;
        LOG.info("Recording export logic initialised");
    }

    public void shutdown() {
        shutdown = true;
    }

    /**
     * Only completed and cancelled recordings count as finished; any other state, a failed one
     * included, can still gain files, be retried or complete.
     */
    private static boolean isFinished(ExportRecording recording) {
        return recording.getState() == ExportRecordingState.EXPORT_COMPLETED
                || recording.getState() == ExportRecordingState.EXPORT_CANCELLED;
    }

    public List<ExportRecording> findExportRecordings(ExportRecordingFilter filter, boolean detailed) {
        // Filters in memory over every stored recording rather than in the query.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            List<ExportRecording> result = new ArrayList<>();
            for (ExportRecording recording : ctxt.db.exportRecordings.findAll()) {
                if (filter == null || filter.matches(recording)) {
                    if (detailed) {
                        // Touching the collection loads the video files while the context is still
                        // open, so callers can read them after it closes.
                        recording.getVideoFiles().size();
                    }
                    result.add(recording);
                }
            }
            // Newest start time first, and recordings with no start time last. For example, starts
            // at 10:00, 12:00 and none come out as 12:00, 10:00, none.
            result.sort(Comparator.comparing(ExportRecording::getRecordingStartTime,
                    Comparator.nullsLast(Comparator.reverseOrder())));
            return result;
        }
    }

    public PagedSearchResults<ExportRecording> findExportRecordings(ExportRecordingFilter filter, boolean detailed, int pageSize) {
        List<ExportRecording> all = findExportRecordings(filter, detailed);
        // Always page 0. With 25 matches and pageSize 10 the page holds the first 10 and the total
        // is 25; when the matches fit, the full list is returned as it is.
        List<ExportRecording> page = all.size() > pageSize ? new ArrayList<>(all.subList(0, pageSize)) : all;
        return new PagedSearchResults<>(new PagedSearchSpec(0, pageSize), page, all.size());
    }

    /**
     * Retries the failed export jobs of the recordings the filter matches that are not finished.
     */
    public void retryExportRecordings(ExportRecordingFilter filter, AuditSession auditSession) {
        List<ExportJob> toRetry = new ArrayList<>();
        // Jobs are gathered in a read-only context, and retryExportJob is called only after that
        // context is closed.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (ExportRecording recording : ctxt.db.exportRecordings.findAll()) {
                // Finished recordings are skipped even if they have failed jobs; for the others,
                // only FAILED jobs are retried.
                if ((filter == null || filter.matches(recording)) && !isFinished(recording)) {
                    for (ExportJob job : ctxt.db.exportJobs.findJobForExportRecording(recording)) {
                        if (job.getState() == ExportJob.ExportJobState.FAILED) {
                            toRetry.add(job);
                        }
                    }
                }
            }
        }
        for (ExportJob job : toRetry) {
            LOG.info("Retrying export job %s of an export recording", job);
            logic.exportLogic().retryExportJob(job, auditSession, false);
        }
    }

    /**
     * A video file was added or changed: when it belongs to a tracked recording that is not
     * finished, it joins the recording's files. Runs in the caller's transaction.
     */
    public void updateVideoFile(VideoFile videoFile) {
        if (shutdown || videoFile == null || videoFile.getRecordingIdentifier() == null) {
            return;
        }
        ExportRecording changed = null;
        synchronized (lock) {
            try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
                ExportRecordingFilter filter = new ExportRecordingFilter();
                filter.recordingId = videoFile.getRecordingIdentifier();
                ExportRecording recording = ctxt.db.exportRecordings.findUniqueByFilter(filter);
                if (recording != null && !isFinished(recording)) {
                    // Matches by video file id, so a file reported again because it changed is not
                    // added a second time.
                    boolean known = recording.getVideoFiles().stream()
                            .anyMatch(f -> f.getVideoFile() != null && Objects.equals(f.getVideoFile().getId(), videoFile.getId()));
                    // A video file without an id is not added.
                    if (!known && videoFile.getId() != null) {
                        recording.getVideoFiles().add(new ExportRecordingVideoFile(recording, videoFile));
                        ctxt.db.exportRecordings.update(recording);
                        changed = recording;
                    }
                }
                // Commits whether or not a file was added.
                ctxt.commit();
            }
        }
        // The event fires only when a file was added, and only after the lock is released.
        if (changed != null) {
            listeners.fireExportRecordingUpdated(changed);
        }
    }

    /**
     * An export job changed; when it exports a file of a recording, the file's and the recording's
     * states follow it. Runs in the caller's transaction.
     */
    public void exportJobUpdated(ExportJob job, AuditSession auditSession) {
        if (job == null || job.getExportRecording() == null) {
            return;
        }
        ExportRecording recording;
        synchronized (lock) {
            try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
                // Reloads the recording by id in this context rather than using the job's copy.
                recording = ctxt.db.exportRecordings.get(job.getExportRecording().getId());
                // Finished recordings are left untouched; this early return commits and fires no
                // event.
                if (recording == null || isFinished(recording)) {
                    ctxt.commit();
                    return;
                }
                if (job.getVideoFile() != null) {
                    for (ExportRecordingVideoFile file : recording.getVideoFiles()) {
                        if (file.getVideoFile() != null && Objects.equals(file.getVideoFile().getId(), job.getVideoFile().getId())) {
                            // Maps the job state to the file state: SUCCEEDED becomes EXPORTED,
                            // and CANCELLED or DELETED becomes EXPORT_CANCELLED. Any other job
                            // state leaves the file as it was.
                            if (job.getState() == ExportJob.ExportJobState.SUCCEEDED) {
                                file.setState(ExportRecordingFileState.EXPORTED);
                            } else if (job.getState() == ExportJob.ExportJobState.CANCELLED || job.getState() == ExportJob.ExportJobState.DELETED) {
                                file.setState(ExportRecordingFileState.EXPORT_CANCELLED);
                            }
                        }
                    }
                }
                // A failed job only records its error message and does not change the recording's
                // state, so the recording is not finished and retryExportRecordings can still pick
                // it up.
                if (job.getState() == ExportJob.ExportJobState.FAILED) {
                    recording.setErrorMessage(job.getErrorMessage());
                } else if (!recording.getVideoFiles().isEmpty() && recording.getVideoFiles().stream()
                        .allMatch(f -> f.getState() == ExportRecordingFileState.EXPORTED
                                || f.getState() == ExportRecordingFileState.EXPORT_CANCELLED)) {
                    // Complete only when there is at least one file and every file is exported or
                    // cancelled. Files EXPORTED, EXPORT_CANCELLED and EXPORTED complete it; one
                    // file in any other state holds it back, and an empty file list never
                    // completes.
                    recording.setState(ExportRecordingState.EXPORT_COMPLETED);
                    recording.setErrorMessage(null);
                }
                ctxt.db.exportRecordings.update(recording);
                ctxt.commit();
            }
        }
        // Fires for every recording that passed the finished check, even when nothing in it
        // changed.
        listeners.fireExportRecordingUpdated(recording);
    }

    /**
     * Cancels the recording and its files that are not exported yet, in the caller's context (the
     * caller commits).
     */
    public void cancelRecording(PssHibernateThreadContext ctxt, ExportRecording exportRecording) {
        // Uses the caller's context and takes no lock, so its changes are part of the caller's
        // commit.
        ExportRecording recording = ctxt.db.exportRecordings.get(exportRecording.getId());
        if (recording == null || isFinished(recording)) {
            return;
        }
        for (ExportRecordingVideoFile file : recording.getVideoFiles()) {
            // Files already exported keep that state, and all the others become cancelled.
            if (file.getState() != ExportRecordingFileState.EXPORTED) {
                file.setState(ExportRecordingFileState.EXPORT_CANCELLED);
            }
        }
        recording.setState(ExportRecordingState.EXPORT_CANCELLED);
        ctxt.db.exportRecordings.update(recording);
        LOG.info("Cancelled export recording %s", recording.getRecordingId());
        // The event is registered to fire when the caller's context commits, not now.
        ctxt.onCommit(() -> listeners.fireExportRecordingUpdated(recording));
    }

    /**
     * Deletes the finished recordings whose recording started longer ago than the clean-up period.
     */
    public void cleanExportedRecords() {
        int days = getInitSettings().getExportRecordingCleanupDays();
        // Zero or a negative number of days turns the clean-up off.
        if (days <= 0) {
            return;
        }
        // With 30 days, for example, the cutoff is 2,592,000,000 ms before now.
        Date cutoff = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        int deleted = 0;
        synchronized (lock) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                for (ExportRecording recording : ctxt.db.exportRecordings.findAll()) {
                    // Only finished recordings whose start time is known and earlier than the
                    // cutoff are removed; a recording with no start time is kept.
                    if (isFinished(recording) && recording.getRecordingStartTime() != null
                            && recording.getRecordingStartTime().before(cutoff)) {
                        for (ExportJob job : ctxt.db.exportJobs.findJobForExportRecording(recording)) {
                            // Jobs are unlinked first so that no job still refers to the deleted
                            // recording.
                            job.setExportRecording(null);
                            ctxt.db.exportJobs.update(job);
                        }
                        ctxt.db.exportRecordings.delete(recording);
                        deleted++;
                    }
                }
                // One commit covers all the unlinks and deletes.
                ctxt.commit();
            }
        }
        if (deleted > 0) {
            LOG.info("Removed %s finished export recordings older than %s days", deleted, days);
        }
    }
}
