/*
 * Wraps one persisted IvrRecording and drives it through recording, stopping, completion, upload
 * to CC Vault through export jobs, deletion and garbage collection. It keeps an in-memory state
 * next to the persisted one, because UPLOAD_QUEUED is stored as UPLOADING: setState maps between
 * the two, and setAndSaveState saves through saveChanges and notifies the listener set. Export job
 * events arrive through exportListener, which the constructor registers. They update the matching
 * VideoWithUploadJob and recompute the upload state in updateStateFromJobs. Media marks live in a
 * TreeSet ordered by offset and are written back into the recording as JSON on every change.
 * shutdown unregisters the listener.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.export.FileExport;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultUpload;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.IncidentChanges;
import com.albenex.pss.manager.model.IvrRecording;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoWithUploadJob;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.monitor.CCVaultUploadSystemWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.Transient;

/**
 * Controllers sort by recording id through compareTo. Custom field access is delegated to the
 * wrapped recording.
 */
public class IvrRecordingController implements Comparable<IvrRecordingController>, CustomFieldHolder {
    private IvrRecording ivrRecording;
    private IvrRecording.IvrRecordingState state;
    private Logic logic;
    private PssServerListenerSet listeners;
    /**
     * Ordered only by offsetMs, so the set treats two marks with the same offset as duplicates,
     * and adding a second one at an existing offset is ignored.
     */
    private final TreeSet<VideoBookmarkConfig> mediaMarks = new TreeSet<>(Comparator.comparingLong(v -> v.offsetMs));

    /**
     * Added, updated and deleted jobs all go to updateJob, which ignores jobs not attached to one
     * of this recording's videos. Anonymous access link changes do not affect upload state.
     */
    private PssServerListener.ExportListener exportListener = new PssServerListener.ExportListener() {
        @Override
        public void exportJobAdded(final ExportJob job) {
            updateJob(job);
        }
        @Override
        public void exportJobUpdated(final ExportJob job) {
            updateJob(job);
        }
        @Override
        public void exportJobDeleted(ExportJob job) {
            updateJob(job);
        }
        @Override
        public void exportAnonymousAccessLinkUpdated(final ExportJob job) {
        }
    };

    /**
     * Takes state from the persisted recording, registers for export events, loads media marks
     * from JSON and, for uploads, re-derives the state from the current jobs.
     */
    public IvrRecordingController(IvrRecording ivrRecording, Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.ivrRecording = ivrRecording;
        this.state = ivrRecording.getState();
        if (state == IvrRecording.IvrRecordingState.UPLOADING) {
            // note that IVR recordings do not stay in the UPLOAD_QUEUED
            // state when persisted to the database; if one is loaded from
            // disk in the UPLOADING state, then it must be because it was
            // UPLOAD_QUEUED when the system shutdown
            state = IvrRecording.IvrRecordingState.UPLOAD_QUEUED;
        }
        this.listeners = listeners;
        // From here until shutdown, every export job event reaches this controller.
        this.listeners.addServerListener(exportListener);
        mediaMarks.addAll(VideoBookmarkConfig.fromJson(ivrRecording.getMediaMarkConfig()));
        if (isUploading()) {
            // The shouldFire value of false only suppresses a notice when the state is unchanged.
            // If the jobs imply a different upload state, setAndSaveState still saves it and
            // fires.
            updateStateFromJobs(false, false);
        }
    }

    public void shutdown() {
        listeners.removeServerListener(exportListener);
    }

    public Long getId() {
        return ivrRecording.getId();
    }

    synchronized public Set<VideoFile> getVideoFiles() {
        return ivrRecording.getVideoFiles();
    }

    synchronized public Instant getStartTimeStamp() {
        return ivrRecording.getStartTimeStamp();
    }

    synchronized public Instant getEndTimeStamp() {
        return ivrRecording.getEndTimeStamp();
    }

    /**
     * Returns the earliest start among video files whose content is okay and that have a start
     * time. For example, starts of 10:00:05 and 10:00:02 give 10:00:02. With no such file it falls
     * back to the recording's own start.
     */
    synchronized public Instant getVideoStartTimeStamp() {
        Instant result = null;
        for (VideoFile vf : ivrRecording.getVideoFiles()) {
            if (!vf.isContentOkay() || vf.getStartTimeStamp() == null) {
                continue;
            }
            Instant startInstant = vf.getStartTimeStamp().toInstant();
            if (result == null || startInstant.isBefore(result)) {
                result = startInstant;
            }
        }
        return result == null ? ivrRecording.getStartTimeStamp() : result;
    }

    /**
     * Mirrors getVideoStartTimeStamp and takes the latest usable end, falling back to the
     * recording's end time.
     */
    synchronized public Instant getVideoEndTimeStamp() {
        Instant result = null;
        for (VideoFile vf : ivrRecording.getVideoFiles()) {
            if (!vf.isContentOkay() || vf.getEndTimeStamp() == null) {
                continue;
            }
            Instant endInstant = vf.getEndTimeStamp().toInstant();
            if (result == null || endInstant.isAfter(result)) {
                result = endInstant;
            }
        }
        return result == null ? ivrRecording.getEndTimeStamp() : result;
    }

    synchronized public IvrRecording.IvrRecordingState getState() {
        return state;
    }

    synchronized public boolean isComplete() {
        return state == IvrRecording.IvrRecordingState.COMPLETE;
    }

    synchronized public boolean isRecording() {
        return state == IvrRecording.IvrRecordingState.RECORDING;
    }

    synchronized public boolean isStopping() {
        return state == IvrRecording.IvrRecordingState.STOPPING;
    }

    synchronized public boolean isIncomplete() {
        return isRecording() || isStopping();
    }

    /**
     * UPLOAD_QUEUED is in-memory only, so both states count as uploading.
     */
    synchronized public boolean isUploading() {
        return state == IvrRecording.IvrRecordingState.UPLOADING || state == IvrRecording.IvrRecordingState.UPLOAD_QUEUED;
    }

    synchronized public boolean isUploadFailed() {
        return state == IvrRecording.IvrRecordingState.UPLOAD_FAILED;
    }

    synchronized public boolean isDeleted() {
        return state == IvrRecording.IvrRecordingState.DELETED;
    }

    synchronized public boolean isGarbaged() {
        return state == IvrRecording.IvrRecordingState.GARBAGED;
    }

    /**
     * Not synchronized itself, so the two checks each take the lock separately.
     */
    public boolean isGarbagedOrDeleted() {
        return isGarbaged() || isDeleted();
    }

    /**
     * A null argument means "leave unchanged". The recording is saved once, and only when at least
     * one value actually differs.
     */
    public synchronized void update(Boolean isHighPriority, String incidentName, Map<CustomField, Variant> customFields) {
        boolean changed = false;
        if (isHighPriority != null && isHighPriority() != isHighPriority) {
            ivrRecording.setHighPriority(isHighPriority);
            changed = true;
        }
        if (incidentName != null && !StringUtil.areEqual(getIncidentName(), incidentName)) {
            ivrRecording.setIncidentName(incidentName);
            changed = true;
        }
        if (customFields != null) {
            // Uses |= so a custom field comparison cannot clear a change already found above.
            changed |= updateCustomFields(customFields);
        }
        if (changed) {
            saveChanges();
        }
    }

    synchronized public boolean isHighPriority() {
        return ivrRecording.getHighPriority();
    }

    synchronized public String getIncidentName() {
        return ivrRecording.getIncidentName();
    }

    synchronized public boolean hasCustomFields() {
        return !ivrRecording.getProperties().isEmpty();
    }

    synchronized public List<VideoWithUploadJob> getVideos() {
        return ivrRecording.getVideos();
    }

    /**
     * Only for a recording that has not been saved yet (the assert runs only with assertions
     * enabled). setState is used instead of setAndSaveState because the following save writes the
     * RECORDING state together with the new row. Then the controller is registered with the
     * recordings manager and a notice is fired.
     */
    synchronized void createNewRecording(final Instant startTimeStamp) {
        assert ivrRecording.isTransient();
        ivrRecording.setStartTimeStamp(startTimeStamp);
        setState(IvrRecording.IvrRecordingState.RECORDING);
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.ivrRecordings.save(ivrRecording);
            ctxt.commit();
        }
        logic.ivrLogic().getRecordingsManager().addNewController(this);
        listeners.fireIvrRecordingUpdated(this);
    }

    /**
     * The video's start time must not be null, since it is converted to an Instant to move the
     * recording start.
     */
    synchronized void addVideo(final VideoFile videoFile) {
        getVideos().add(new VideoWithUploadJob(videoFile));

        maybeAdjustRecordingStartToMatchVideo(videoFile.getStartTimeStamp().toInstant());

        saveChanges();
    }

    /**
     * If the video starts before the recording, every mark is shifted by the gap so it keeps its
     * place in the media. For example, a recording start of 10:00:05.000 and a video start of
     * 10:00:02.000 give 3000 ms added to each offset. Adding the same amount keeps the TreeSet
     * order valid. Nothing is saved here; the caller saves.
     */
    private void maybeAdjustRecordingStartToMatchVideo(final Instant videoStart) {
        if (videoStart.isBefore(ivrRecording.getStartTimeStamp())) {
            long offsetMs = videoStart.until(ivrRecording.getStartTimeStamp(), ChronoUnit.MILLIS);
            for (VideoBookmarkConfig bookmark : mediaMarks) {
                bookmark.offsetMs += offsetMs;
            }
            copyMediaMarksToRecording();
            ivrRecording.setStartTimeStamp(videoStart);
        }
    }

    /**
     * Matches by equality and swaps in the given instance so later reads see the completed file.
     * Nothing is saved or fired here.
     */
    synchronized void completedVideoFile(final VideoFile videoFile) {
        // replace the stored video file with the completed one
        for (VideoWithUploadJob vwuj : ivrRecording.getVideos()) {
            if (ObjectUtil.areEqual(vwuj.getVideoFile(), videoFile)) {
                vwuj.setVideoFile(videoFile);
            }
        }
    }

    /**
     * Removes every entry whose file equals srcVf. A non-null replacement is added with a fresh
     * VideoWithUploadJob that has no upload job. The end time is only ever moved later, and only
     * when the recording already has one.
     */
    synchronized void recoveredVideoFile(final VideoFile srcVf, final VideoFile newVf) {
        ivrRecording.getVideos().removeIf(vfu -> vfu.getVideoFile().equals(srcVf));
        if (newVf != null) {
            ivrRecording.getVideos().add(new VideoWithUploadJob(newVf));
            if (newVf.getEndTimeStamp() != null) {
                Instant newEndTime = newVf.getEndTimeStamp().toInstant();
                if (ivrRecording.getEndTimeStamp() != null && ivrRecording.getEndTimeStamp().isBefore(newEndTime)) {
                    ivrRecording.setEndTimeStamp(newEndTime);
                }
            }
        }

        saveChanges();
    }

    synchronized void stoppingRecording(final Instant stopTime) {
        ivrRecording.setEndTimeStamp(stopTime);
        // The end time is written before the save so that both reach the database in the same
        // update.
        setAndSaveState(IvrRecording.IvrRecordingState.STOPPING, true);
    }

    /**
     * COMPLETE is saved and fired first. Auto-upload then runs only when a CC Vault helper exists,
     * is online and auto upload at base is enabled.
     */
    synchronized void recordingFinalized() {
        setAndSaveState(IvrRecording.IvrRecordingState.COMPLETE, true);
        if (logic.ccVaultLogic().getHelper() != null && logic.ccVaultLogic().getHelper().isOnline() && logic.ccVaultLogic().isAutoUploadAtBase()) {
            uploadToCCVault();
        }
    }

    /**
     * Returns true when the new map differs from the current one by equals, after collecting a
     * description of each changed and each removed field. Replaces the whole map but does not save
     * it.
     */
    private boolean updateCustomFields(Map<CustomField, Variant> customFields) {
        Map<CustomField, Variant> current = ivrRecording.getProperties();

        if (customFields != null  &&  (customFields.equals(current) == false)) {
            IncidentChanges changes = new IncidentChanges();

            // changed fields
            for (Map.Entry<CustomField, Variant> entry : customFields.entrySet()) {
                Variant currentValue = current.get(entry.getKey());
                // Compares with the field's own areEqual. For a field not set before, currentValue
                // is null.
                if (!entry.getKey().areEqual(entry.getValue(), currentValue)) {
                    changes.add(IncidentChanges.formatCustomField(entry.getKey(), currentValue, entry.getValue()));
                }
            }

            // deleted fields
            for (Map.Entry<CustomField, Variant>entry: current.entrySet()) {
                if (!customFields.containsKey(entry.getKey())) {
                    // A removed field whose old value the field already treats as equal to null is
                    // not reported as a change.
                    if (!entry.getKey().areEqual(entry.getValue(), null)) {
                        changes.add(IncidentChanges.formatCustomField(entry.getKey(), entry.getValue(), null));
                    }
                }
            }

            logCustomFieldChanges(changes);
            ivrRecording.setProperties(customFields);
            return true;
        }
        else {
            return false;
        }
    }

    private void logCustomFieldChanges(IncidentChanges changes) {
    }

    /**
     * Each call opens its own thread context, updates the recording and commits.
     * Try-with-resources closes the context even if the commit throws.
     */
    protected void saveChanges() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.ivrRecordings.update(ivrRecording);
            ctxt.commit();
        }
    }

    public synchronized int getTotalUploadPercentage() {
        // For example, 250 of 1000 bytes gives 25. When both totals are zero, the double division
        // gives NaN, which the int cast turns into 0.
        return (int) (((double) getAmountUploaded() / (double) getUploadTotal()) * 100);
    }

    @Override
    public int compareTo(final IvrRecordingController o) {
        // Both ids must be non-null, or this throws.
        return getId().compareTo(o.getId());
    }

    /**
     * Queues the recording, then creates one CC Vault export job per video whose content is okay.
     * High priority is copied onto each job, and each job is registered and attached to its video.
     * Skipped videos keep whatever job they already had.
     */
    public synchronized void uploadToCCVault() {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            setAndSaveState(IvrRecording.IvrRecordingState.UPLOAD_QUEUED, false);
            for (VideoWithUploadJob vf : ivrRecording.getVideos()) {
                if (!vf.getVideoFile().isContentOkay()) {
                    continue;
                }
                ExportJob job = FileExport.createAutoFileExportJob(
                        logic, vf.getVideoFile(),
                        logic.getSettings().getAutoFileExportPath(), logic.getSettings().getAutoFileExportName(),
                        Settings.AutoExportMode.CC_VAULT_EXPORT);
                if (ivrRecording.getHighPriority()) {
                    job.setPriority(ExportJob.ExportJobPriority.HIGH);
                }
                logic.exportLogic().addExportJob(job, AuditSession.SYSTEM);
                vf.setUploadJob(job);
            }
            ctxt.commit();
        }
        // Runs after the commit and outside the context. It immediately turns UPLOAD_QUEUED into
        // UPLOADING, UPLOADED or UPLOAD_FAILED, depending on the jobs just added.
        updateStateFromJobs(false, false);
    }

    /**
     * Update the ivrRecording's state based on the state of its upload
     * jobs. shouldFire indicates whether the controller should fire on
     * updates to the ivrRecording state.
     */
    private void updateStateFromJobs(boolean transitionToUploadingState, boolean shouldFire) {
        // Unless a transition is forced, only recordings already in an upload state are
        // recomputed, so job events cannot move a complete, deleted or garbaged recording.
        if (!transitionToUploadingState && !isUploading()) {
            return;
        }

        int uploadingCount = 0;
        int queuedCount = 0;
        int failedCount = 0;

        for (VideoWithUploadJob vwuj : ivrRecording.getVideos()) {
            final ExportJob job = vwuj.getUploadJob();
            if (job != null) {
                switch(job.getState()) {
                case QUEUED:
                case AWAIT_VIDEO:
                case UPLOADING:
                    // a job in an active state that is not actually running counts as queued
                    if (!job.isRunning()) {
                        queuedCount++;
                    }
                    else {
                        uploadingCount++;
                    }
                    break;
                case FAILED:
                case CANCELLED:
                    failedCount++;
                    break;
                default:
                    break;
                }
            }
        }

        // The precedence is: any running job gives UPLOADING, otherwise any waiting job gives
        // UPLOAD_QUEUED, otherwise any failed or cancelled job gives UPLOAD_FAILED, otherwise
        // UPLOADED. For example, one failed and one running job give UPLOADING. Videos without a
        // job and jobs in other states are ignored, so a recording with no jobs ends up UPLOADED.
        if (uploadingCount > 0) {
            setAndSaveState(IvrRecording.IvrRecordingState.UPLOADING, shouldFire);
        }
        else if (queuedCount > 0) {
            setAndSaveState(IvrRecording.IvrRecordingState.UPLOAD_QUEUED, shouldFire);
        }
        else if (failedCount > 0) {
            // The completion time is also set on failure, although garbage collection only looks
            // at it for UPLOADED recordings.
            ivrRecording.setUploadCompletionTimeStamp(Instant.now());
            setAndSaveState(IvrRecording.IvrRecordingState.UPLOAD_FAILED, shouldFire);
            // A warning is added each time this branch runs, including repeated events for an
            // already failed recording.
            logic.addWarning(new CCVaultUploadSystemWarning(UiBundle.Key.CCVaultUploadSystemWarningRecordingsDescription.noArgs()));
        }
        else {
            ivrRecording.setUploadCompletionTimeStamp(Instant.now());
            setAndSaveState(IvrRecording.IvrRecordingState.UPLOADED, shouldFire);
        }
    }

    /**
     * Returns whether the persisted state changed. For example, when the stored state is UPLOADING
     * and newState is UPLOAD_QUEUED, the in-memory state changes but the method returns false and
     * nothing needs saving.
     */
    private boolean setState(final IvrRecording.IvrRecordingState newState) {
        this.state = newState;
        IvrRecording.IvrRecordingState newPersistentState =
            newState != IvrRecording.IvrRecordingState.UPLOAD_QUEUED ? newState : IvrRecording.IvrRecordingState.UPLOADING;
        // queued uploads are not persistent states, so don't actually modify the
        // internal state used for persistence if the new state is a queued upload
        if (newPersistentState == ivrRecording.getState()) {
            return false;
        }
        ivrRecording.setState(newPersistentState);
        return true;
    }

    /**
     * Any change of in-memory state fires a notice, even when nothing was persisted. shouldFire
     * only matters when the state is unchanged, where it re-fires so that listeners can refresh
     * progress.
     */
    private void setAndSaveState(final IvrRecording.IvrRecordingState newState, boolean shouldFire) {
        if (state != newState) {
            if (setState(newState)) {
                saveChanges();
            }
            shouldFire = true;
        }
        if (shouldFire) {
            listeners.fireIvrRecordingUpdated(this);
        }
    }

    /**
     * Counts the live byte count when CC Vault logic knows an upload for the job's signature.
     * Otherwise it counts the full file size for any job not in QUEUED or UPLOADING, which
     * includes FAILED and CANCELLED jobs.
     */
    public synchronized long getAmountUploaded() {
        long bytes = 0;
        for (VideoWithUploadJob vwuj : ivrRecording.getVideos()) {
            ExportJob job = vwuj.getUploadJob();
            if (job == null) {
                continue;
            }
            CCVaultUpload upload = logic.ccVaultLogic().getUpload(job.getSignature());
            if (upload != null) {
                bytes += upload.uploaded();
            }
            else if (job.getState() != ExportJob.ExportJobState.QUEUED && job.getState() != ExportJob.ExportJobState.UPLOADING) {
                bytes += vwuj.getVideoFile().safeGetSize();
            }
        }
        return bytes;
    }

    /**
     * Sums the positive rates of live uploads only. Zero or negative rates and jobs without a live
     * upload add nothing, and the sum is truncated to a long.
     */
    public synchronized long getBpsRate() {
        double rate = 0;
        for (VideoWithUploadJob vwuj : ivrRecording.getVideos()) {
            ExportJob job = vwuj.getUploadJob();
            if (job == null) {
                continue;
            }
            CCVaultUpload upload = logic.ccVaultLogic().getUpload(job.getSignature());
            if (upload != null) {
                double r = upload.getRate();
                if (r > 0) {
                    rate += r;
                }
            }
        }
        return (long) rate;
    }

    /**
     * Only videos with an upload job count toward the total, matching the set that
     * getAmountUploaded looks at.
     */
    public synchronized long getUploadTotal() {
        long bytes = 0;
        for (VideoWithUploadJob vwuj : ivrRecording.getVideos()) {
            if (vwuj.getUploadJob() != null) {
                bytes += vwuj.getVideoFile().safeGetSize();
            }
        }
        return bytes;
    }

    /**
     * Matches the job by equality and stores the incoming instance so later reads see its latest
     * state. A notice is forced only while the job is running, to push progress. The loop stops at
     * the first match.
     */
    private synchronized void updateJob(ExportJob job) {
        for (VideoWithUploadJob vwuj : ivrRecording.getVideos()) {
            if (ObjectUtil.areEqual(vwuj.getUploadJob(), job)) {
                vwuj.setUploadJob(job);
                updateStateFromJobs(false, job.isRunning());
                return;
            }
        }
    }

    synchronized public Instant getUploadCompletionTimeStamp() {
        return ivrRecording.getUploadCompletionTimeStamp();
    }

    @Override
    synchronized public Map<CustomField, Variant> getProperties() {
        return ivrRecording.getProperties();
    }

    @Override
    synchronized public Variant getDerivedValue(final CustomField f) {
        return ivrRecording.getDerivedValue(f);
    }

    @Override
    synchronized public Date getCfDeletionTimeStamp() {
        return ivrRecording.getCfDeletionTimeStamp();
    }

    @Override
    synchronized public boolean isRestricted() {
        return ivrRecording.isRestricted();
    }

    @Override
    @Transient
    public PssUserOrGroup getOwner() {
        // IVR recordings have no owner
        return null;
    }

    /**
     * Only acts in UPLOAD_FAILED or an upload state.
     */
    synchronized public void retryUploads() {
        if (state != IvrRecording.IvrRecordingState.UPLOAD_FAILED && !isUploading()) {
            return;
        }

        boolean updatedJob = false;
        for (VideoWithUploadJob videoWithUploadJob : getVideos()) {
            final ExportJob job = videoWithUploadJob.getUploadJob();
            if (job == null) {
                continue;
            }
            // The export logic's copy is looked up by id and checked, because the job held by this
            // video may be out of date.
            final ExportJob eJob = logic.exportLogic().getExportJob(job.getId());
            if (eJob != null && (eJob.getState() == ExportJob.ExportJobState.FAILED || eJob.getState() == ExportJob.ExportJobState.CANCELLED)) {
                updatedJob = true;
                // Both the local copy and the registered copy are set to QUEUED, so that the next
                // recompute here counts the job as queued even before an export event arrives.
                job.setState(ExportJob.ExportJobState.QUEUED);
                eJob.setState(ExportJob.ExportJobState.QUEUED);
                logic.exportLogic().updateExportJob(eJob, AuditSession.SYSTEM);
            }
        }

        if (updatedJob) {
            // force re-evaluation so the state moves back to whichever
            // upload state is appropriate
            updateStateFromJobs(true, false);
        }
    }

    /**
     * Deletion is allowed only from COMPLETE, UPLOAD_FAILED or UPLOADED. In other states the call
     * does nothing. Afterwards the IVR logic may clear the upload warning.
     */
    synchronized public void delete() {
        if (state != IvrRecording.IvrRecordingState.COMPLETE &&
                state != IvrRecording.IvrRecordingState.UPLOAD_FAILED &&
                state != IvrRecording.IvrRecordingState.UPLOADED) {
            return;
        }
        setAndSaveState(IvrRecording.IvrRecordingState.DELETED, false);
        logic.ivrLogic().clearUploadWarningIfRequired();
    }

    synchronized public List<VideoBookmarkConfig> getMediaMarks() {
        // A new list in offset order; changing the list does not change the set.
        return new ArrayList<>(mediaMarks);
    }

    /**
     * A mark at an offset already present is not added. Every change is re-serialized and saved.
     */
    synchronized public void addMediaMark(VideoBookmarkConfig mediaMark) {
        mediaMarks.add(mediaMark);
        updateMediaMarks();
    }

    synchronized public void removeMediaMark(VideoBookmarkConfig mediaMark) {
        mediaMarks.remove(mediaMark);
        updateMediaMarks();
    }

    synchronized public void clearMediaMarks() {
        mediaMarks.clear();
        updateMediaMarks();
    }

    /**
     * Serializes before saving so that the update carries the current marks.
     */
    private void updateMediaMarks() {
        copyMediaMarksToRecording();
        saveChanges();
    }

    private void copyMediaMarksToRecording() {
        ivrRecording.setMediaMarkConfig(VideoBookmarkConfig.toJson(new ArrayList<>(mediaMarks)));
    }

    synchronized public boolean hasMediaMarks() {
        return !mediaMarks.isEmpty();
    }

    /**
     * Maps each video file's device to a channel id, drops -1, which marks no channel, and removes
     * duplicates. The order follows iteration of the video file set.
     */
    synchronized public List<Integer> getChannelIds() {
        return ivrRecording.getVideoFiles().stream()
                .map(vf -> logic.ivrLogic().getChannelIdForDevice(vf.getDevice()))
                .filter(channelId -> channelId != -1)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Only an UPLOADED recording whose completion time is strictly before expiryTime is garbaged.
     * For example, an upload completed at 09:00 and expiry 10:00 gives GARBAGED, while completion
     * exactly at 10:00 does not. The state change fires a notice, then shutdown stops export
     * events. A true return tells the caller that the recording was garbaged.
     */
    synchronized boolean garbageRecordingIfPastExpiryTime(final Instant expiryTime) {
        if (state != IvrRecording.IvrRecordingState.UPLOADED ||
                getUploadCompletionTimeStamp() == null ||
                !getUploadCompletionTimeStamp().isBefore(expiryTime)) {
            return false;
        }

        setAndSaveState(IvrRecording.IvrRecordingState.GARBAGED, false);
        shutdown();
        return true;
    }
}
