/*
 * Coordinates transcript jobs and the transcripts they produce. It moves each job through its
 * status stages, serves transcript reads and edits, and builds transcripts from clip annotations.
 * Status changes reach transcriptJobUpdated, either as listener events fired by
 * notifyTranscriptJobUpdated or by direct calls. That method routes each status to export
 * dispatch, generation, post-processing, retry handling or deletion, and only the database core
 * node acts on it. Finished transcoding exports come back in as TRANSCODED or FAILED_TRANSCODING.
 * Edits and manual overwrites hold a per-transcript lock between acquire and release, and clip
 * transcripts keep media-timeline offsets that are shifted to clip-relative seconds where they
 * enter and leave.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.lock.LockException;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptJobVideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.TranscriptionAdto;
import com.albenex.pss.manager.webserver.api.dto.TranscriptionUpdateAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.ws.rs.NotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Registered with the server listener set in startup, so it receives both its own transcript job
 * events and export job events; build instances through create, which wires the collaborators to
 * call back into it.
 */
public class TranscriptionsLogic extends BaseLogic implements PssServerListener.TranscriptJobUpdatedListener, PssServerListener.ExportListener {

    private static final Log LOG = Log.makeLog();
    /**
     * Matches a whole speaker label of the form "Speaker N", ignoring case and surrounding
     * whitespace, and captures N; for example " speaker 3 " yields 3, while "Speaker 3a" does not
     * match.
     */
    private static final Pattern SPEAKER_INDEX_PATTERN = Pattern.compile("^\\s*Speaker\\s+(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * When true, debugLog writes at info level; otherwise debugLog output is dropped.
     */
    private final boolean debug;
    private final GetFromDatabase getFromDatabase;
    private final UpdateInDatabase updateInDatabase;
    private final TranscriptionGenerationManager transcriptionGenerationManager;
    private final PostTranscodeHelper postTranscodeHelper;
    private final QueuedJobHelper queuedJobHelper;
    private final TranscriptionFailureHandler failureHandler;
    /**
     * Shared by post-transcode file processing and the failure handler's delayed retries; shutdown
     * stops it with shutdownNow, so queued tasks are discarded.
     */
    private final ScheduledExecutorService transcriptTaskExecutor;
    private final TranscriptFileService transcriptFileService;
    /**
     * Per-transcript edit lock used by the acquire, renew, release and ownership checks; it is
     * keyed by transcript id and by the username that took the lock.
     */
    private final TranscriptionsUpdateLocker transcriptEditLock;

    TranscriptionsLogic(Logic logic,
                        boolean debug,
                        PssServerListenerSet listeners,
                        TranscriptionsUpdateLocker transcriptEditLock,
                        GetFromDatabase getFromDatabase,
                        UpdateInDatabase updateInDatabase,
                        TranscriptionGenerationManager transcriptionGenerationManager,
                        PostTranscodeHelper postTranscodeHelper,
                        QueuedJobHelper queuedJobHelper,
                        TranscriptionFailureHandler failureHandler,
                        ScheduledExecutorService transcriptTaskExecutor,
                        TranscriptFileService transcriptFileService) {
        super(logic, listeners);
        this.debug = debug;
        this.transcriptTaskExecutor = transcriptTaskExecutor;
        this.getFromDatabase = getFromDatabase;
        this.updateInDatabase = updateInDatabase;
        this.transcriptionGenerationManager = transcriptionGenerationManager;
        this.postTranscodeHelper = postTranscodeHelper;
        this.queuedJobHelper = queuedJobHelper;
        this.failureHandler = failureHandler;
        this.transcriptEditLock = transcriptEditLock;
        this.transcriptFileService = transcriptFileService;
    }

    /**
     * Builds every collaborator from the init settings and then closes the loops that need the
     * finished TranscriptionsLogic: status updaters, the post-failure handler, the retry
     * dispatcher and the retry readiness test are set only after construction, so none of them may
     * be triggered before create returns.
     */
    public static TranscriptionsLogic create(Logic logic, PssServerListenerSet listeners) {
        var transcriptionSettings = logic.getInitSettings().getTranscriptionSettings();
        var isDebugEnabled = transcriptionSettings.isAiTranscriptionDebugLogging();
        var lock = new TranscriptionsUpdateLocker(logic);
        var taskExecutor = new ScheduledThreadPoolExecutor(transcriptionSettings.getThreadPoolSize());
        var databaseReader = new GetFromDatabase(logic);
        var databaseWriter = new UpdateInDatabase(logic);
        var fileService = new TranscriptFileService(new DbTranscriptFileRepository(logic), new StorageTranscriptFileContentStore(logic));
        var generationManager = new TranscriptionGenerationManager(logic, job -> {}, fileService);
        var postTranscodeHelper = new PostTranscodeHelper(databaseReader,
                (exportJob, processFile, handleFailure) -> taskExecutor.execute(() -> PostTranscodeHelper.defaultPostTranscodeFileProcessing(logic, exportJob, processFile, handleFailure)), generationManager, isDebugEnabled);
        // Queued CONFIGURED jobs are turned into export jobs added under the system audit session;
        // the export's completion later returns through exportJobUpdated.
        var jobQueueHelper = new QueuedJobHelper(databaseReader, databaseWriter, job -> {},
                exportJob -> logic.exportLogic().addExportJob(exportJob, AuditSession.SYSTEM) );
        var failureHandler = new TranscriptionFailureHandler(
                transcriptionSettings.retryFailedDelay(), transcriptionSettings.maximumAgeAllowedForRetries(), job -> {}, taskExecutor);
        var transcriptionsLogic = new TranscriptionsLogic(logic, logic.getInitSettings().getTranscriptionSettings().isAiTranscriptionDebugLogging(),
                listeners, lock, databaseReader, databaseWriter, generationManager, postTranscodeHelper, jobQueueHelper, failureHandler, taskExecutor, fileService);
        // Need these to circularly reference our new TranscriptionsLogic object
        generationManager.setStatusUpdater(
                job -> {
            if (job.getStatus() == TranscriptJob.TranscriptJobStatus.GENERATING ||
                    job.getStatus() == TranscriptJob.TranscriptJobStatus.POST_PROCESSING) {
                failureHandler.cancelPendingRetry(job);
            }
            transcriptionsLogic.notifyTranscriptJobUpdated(job, true);
        });
        // Records the attempt with the failure handler before notifying, so the retry bookkeeping
        // already knows about the attempt when listeners react to the new status.
        jobQueueHelper.setStatusUpdater(job -> {
            failureHandler.noteCurrentAttempt(job);
            transcriptionsLogic.notifyTranscriptJobUpdated(job, true);
        });
        // A post-transcode failure is written only while the stored job is still TRANSCODED or
        // FAILED_GENERATING; when the transition is accepted, the stored result is broadcast, and
        // when it is rejected nothing is announced.
        postTranscodeHelper.setPostFailureHandler(job -> databaseWriter.transitionGenerationJob(job,
                        Set.of(TranscriptJob.TranscriptJobStatus.TRANSCODED,
                                TranscriptJob.TranscriptJobStatus.FAILED_GENERATING),
                        job.getStatus(), job.getErrorMessage())
                .ifPresent(accepted -> transcriptionsLogic.notifyTranscriptJobUpdated(accepted, true)));
        // Retries whose backoff has elapsed are routed through dispatchRetry, which re-checks the
        // stored row first.
        failureHandler.setStatusUpdater(transcriptionsLogic::dispatchRetry);
        // A retry is held back while the generation manager is still processing the same job id.
        failureHandler.setRetryReadiness(job -> !generationManager.isProcessing(job.getId()));
        return transcriptionsLogic;
    }

    /**
     * Always registers for events, but only the database core node recovers jobs. Jobs that are
     * neither SUCCEEDED, CANCELLED, GENERATING nor GENERATED are re-run through
     * transcriptJobUpdated as if their current status had just arrived; for example a
     * FAILED_GENERATING job goes back to the failure handler.
     */
    public void startup() {
        listeners.addServerListener(this);
        if(!logic.gridLogic().isDbCore()) return;
        List<TranscriptJob> all = getFromDatabase.findAll();
        // Jobs that were generating resume from any saved result;
        // other unfinished jobs are re-dispatched according to their status.
        List<TranscriptJob> revertState = all.stream().filter(TranscriptionsLogic::generatedOrGenerating).toList();
        // The revertState exclusion keeps generating or generated jobs out of the status dispatch,
        // because they are resumed below instead; without it they would be handled twice.
        all.stream()
                .filter(tj -> !tj.getStatus().equals(TranscriptJob.TranscriptJobStatus.SUCCEEDED))
                .filter(tj -> !tj.getStatus().equals(TranscriptJob.TranscriptJobStatus.CANCELLED))
                .filter(tj -> !revertState.contains(tj))
                .forEach(this::transcriptJobUpdated);
        revertState.forEach(transcriptionGenerationManager::resumeFromSavedResult);
    }

    /**
     * Selects the jobs that startup resumes from saved generation results rather than
     * re-dispatching.
     */
    private static boolean generatedOrGenerating(TranscriptJob tj) {
        return tj.getStatus().equals(TranscriptJob.TranscriptJobStatus.GENERATING) ||
                               tj.getStatus().equals(TranscriptJob.TranscriptJobStatus.GENERATED);
    }

    /**
     * Re-dispatches a job whose retry backoff has elapsed. The retry is ignored
     * when the job has been deleted, now belongs to another export, or is no
     * longer in the failed state the retry was planned for, since
     * {@link #transcriptJobUpdated} removes CANCELLED jobs.
     */
    void dispatchRetry(TranscriptJob retry) {
        // The retry object is a snapshot taken when the retry was planned; its status is the stage
        // to retry, and the database row is the source of truth.
        TranscriptJob current = getFromDatabase.jobForId(retry.getId());
        // Each retry stage is valid only from matching failure states: for example a retry
        // carrying TRANSCODED is dispatched only if the stored row is FAILED_GENERATING and still
        // has the same export id; a retry for a job that moved to another export or has already
        // recovered is dropped.
        boolean eligible = current != null
                && Objects.equals(current.getExportJobId(), retry.getExportJobId())
                && switch (retry.getStatus()) {
            case CONFIGURED -> current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED_TRANSCODING;
            case TRANSCODED -> current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED_GENERATING;
            case POST_PROCESSING -> current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED_POST_PROCESSING;
            // A CANCELLED retry is the failure handler giving up on the job, which is allowed from
            // any failure status, including the configuration and authentication failures.
            case CANCELLED -> current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED_TRANSCODING
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED_GENERATING
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED_POST_PROCESSING
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED_MISSING_CONFIG
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.FAILED_BAD_AUTH;
            default -> false;
        };
        // A stale retry keeps its failure history unless the job is gone or has finished, so a job
        // that is still failing can be retried again later.
        if (!eligible) {
            LOG.info("Ignoring stale retry for transcript job %s, export %s; current status is %s",
                    retry.getId(), retry.getExportJobId(), current == null ? "deleted" : current.getStatus());
            // The job is gone or finished; drop its failure history.
            if (current == null
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.SUCCEEDED
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.GENERATED_FROM_MANUAL_TRANSCRIPT
                    || current.getStatus() == TranscriptJob.TranscriptJobStatus.CANCELLED) {
                failureHandler.noteCompletion(retry);
            }
            return;
        }
        if (retry.getStatus() == TranscriptJob.TranscriptJobStatus.CANCELLED) {
            // Cancel the current row rather than the retry snapshot.
            updateInDatabase.transitionGenerationJob(current,
                            Set.of(current.getStatus()),
                            TranscriptJob.TranscriptJobStatus.CANCELLED, current.getErrorMessage())
                    .ifPresent(cancelled -> notifyTranscriptJobUpdated(cancelled, true));
        } else {
            // Replays the snapshot through the normal status dispatch, so for example a CONFIGURED
            // retry creates a new export job and a POST_PROCESSING retry re-runs post-processing.
            transcriptJobUpdated(retry);
        }
    }

    /**
     * Stops the executor first so no queued retry or post-transcode task starts after the listener
     * is removed and the generation manager and edit lock are shut down.
     */
    public void shutdown() {
        transcriptTaskExecutor.shutdownNow();
        listeners.removeServerListener(this);
        transcriptionGenerationManager.shutdown();
        transcriptEditLock.shutdown();
    }

    /**
     * Process a transcription job including extracting metadata and saving Transcript & TranscriptSegments to the database
     *
     * @param job                The job to process
     * @param videos             All videos included in the transcription job
     * @param incidentVideoClip  The incident video clip associated with the job, if any
     * @param audioToTranscribe  The audio file to transcribe
     */
    public void processTranscriptionJobMetadata(TranscriptJob job, List<VideoFile> videos, IncidentVideoClip incidentVideoClip, File audioToTranscribe) {
        // The job is saved before either path runs, so it is stored even when the method returns
        // early because the audio file is missing.
        updateInDatabase.saveJob(job);
        // A job carrying metadata is executed from that stored transcript JSON, with no audio
        // file; only jobs without metadata need an existing audio file.
        if (StringUtil.isNotEmpty(job.getMetadata())) {
            LOG.warn("Executing job %s using a passed in transcript json rather than downstream call", job.getId());
            new MockedUpTranscriptionBuilder(logic).executeJobAndSaveTranscript(job, videos, incidentVideoClip, null);
        } else {
            // A null or missing audio file ends processing silently, and the job keeps whatever
            // status it was saved with.
            if (audioToTranscribe == null || !audioToTranscribe.exists()) return;
            LOG.warn("Executing job %s using audio file %s", job.getId(), audioToTranscribe.getAbsolutePath());
            transcriptionGenerationManager.executeJobAndSaveTranscript(job, videos, incidentVideoClip, audioToTranscribe);
        }
    }

    public Transcript getTranscriptionForVideo(Long videoId, Integer audioStreamIndex) {
        return getFromDatabase.transcriptForVideo(videoId, audioStreamIndex);
    }

    public Transcript getTranscriptionForClip(final Long clipId, final Integer audioStreamIndex) {
        return getFromDatabase.transcriptForClip(clipId, audioStreamIndex);
    }

    public Transcript getTranscriptionForMedia(final Long mediaId, final Integer audioStreamIndex) {
        return getFromDatabase.transcriptForMedia(mediaId, audioStreamIndex);
    }

    public List<TranscriptSegment> getTranscriptSegments(Transcript transcription, Long clipId) {
        List<TranscriptSegment> segments = getFromDatabase.transcriptSegments(transcription);
        return getAdjustedTranscriptSegments(clipId, segments);
    }

    /**
     * With no clip id, or when the clip no longer exists, the segments are returned unchanged.
     * Otherwise, only segments overlapping the clip window are kept, and they are trimmed and
     * shifted to clip-relative seconds.
     */
    public List<TranscriptSegment> getAdjustedTranscriptSegments(Long clipId, List<TranscriptSegment> segments) {
        if (clipId == null)
            return segments;
        IncidentVideoClip clip;
        // The clip is read inside its own read-only context, which closes before the offsets are
        // computed.
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            clip = ctxt.db.incidentVideoClips.get(clipId);
        }
        if (clip == null) {
            return segments;
        }
        // Offsets are seconds from the start of the clip's first video file, so the clip must have
        // at least one video file. Example: the media starts at 10:00:00, and the clip runs from
        // 10:00:05 to 10:00:20, giving a window of 5.0 to 20.0.
        long mediaStart = clip.getVideoFiles().getFirst().getStartTimeStamp().getTime();
        double clipStartOffset = (clip.getStartTimeStamp().getTime() - mediaStart) / 1000.0;
        double clipEndOffset = (clip.getEndTimeStamp().getTime() - mediaStart) / 1000.0;
        // Overlap is strict. In the example, a segment from 3 to 8 becomes 0 to 3, and one from 18
        // to 25 becomes 13 to 15. A segment from 0 to 5 is dropped because its end is not after
        // 5.0.
        return segments.stream()
                .filter(s -> s.getEndOffset() > clipStartOffset && s.getStartOffset() < clipEndOffset)
                .map(s -> rebaseTranscriptSegment(s, clipStartOffset, clipEndOffset))
                .toList();
    }

    /**
     * Returns a detached copy so the stored segment keeps its media-timeline offsets; the id,
     * transcript and version are carried over so the copy still identifies the same row.
     */
    private static TranscriptSegment rebaseTranscriptSegment(TranscriptSegment s, double clipStartOffset, double clipEndOffset) {
        var copy = TranscriptSegment.copy(s);
        copy.setId(s.getId());
        copy.setTranscript(s.getTranscript());
        copy.setVersion(s.getVersion());
        copy.setStartOffset(Math.max(s.getStartOffset(), clipStartOffset) - clipStartOffset);
        copy.setEndOffset(Math.min(s.getEndOffset(), clipEndOffset) - clipStartOffset);
        return copy;
    }

    /**
     * Updates a transcription and its segments.
     * When the transcript's media is a clip, segment times in the payload are
     * clip-relative; they are shifted onto the media timeline before saving,
     * and the response is shifted back to clip-relative times.
     */
    public TranscriptionAdto updateTranscription(TranscriptionUpdateAdto updateAdto, String lockId, PssVisit visit, AuditSession auditSession) {
        // Returns null both for an unknown transcript id and for an update that the database layer
        // rejects; in the second case the caller's lock is left held.
        Transcript transcript = getFromDatabase.transcript(updateAdto.id);
        if (transcript == null) {
            LOG.warn("Transcript ID %d not found", updateAdto.id);
            return null;
        }
        IncidentVideoClip clip = getFromDatabase.getIncidentVideoClipFor(transcript.getMediaId());
        if (clip != null) {
            // Payload times arrive clip-relative. For example, with a clip starting 5.0 seconds
            // into its media, 2.0 is stored as 7.0.
            rebaseUpdateOffsets(updateAdto, clipTrimShiftSeconds(clip));
        }
        if (!updateInDatabase.updateTranscription(updateAdto, visit, auditSession)) {
            return null;
        }
        // The lock is released only after a successful update, and with cancelled false, so no
        // lock-cancelled audit is written.
        releaseLock(updateAdto.id, lockId, visit, auditSession, false);
        Transcript transcriptUpdated = getFromDatabase.transcript(updateAdto.id);
        // Segments are re-read unfiltered (clip id null) so the response covers the whole
        // transcript and is then shifted back by the same amount that was added to the payload.
        TranscriptionAdto adto = TranscriptionAdto.fromTranscription(transcriptUpdated, getTranscriptSegments(transcriptUpdated, null));
        return clip == null ? adto : rebaseAdtoForClip(adto, clip);
    }

    /**
     * Shifts the response in place, subtracting the clip's start offset from every non-null time;
     * a zero shift or an empty segment list returns the response untouched.
     */
    private static TranscriptionAdto rebaseAdtoForClip(TranscriptionAdto adto, IncidentVideoClip clip) {
        double shift = clipTrimShiftSeconds(clip);
        if (shift == 0 || CollectionUtil.isEmpty(adto.segments)) {
            return adto;
        }
        adto.segments.forEach(seg -> {
            if (seg.startTime != null) {
                seg.startTime = seg.startTime - shift;
            }
            if (seg.endTime != null) {
                seg.endTime = seg.endTime - shift;
            }
        });
        return adto;
    }

    /**
     * Adds the shift to both the updated and the added segments, skipping whichever list is null;
     * segments only being deleted carry no times and are not touched.
     */
    private static void rebaseUpdateOffsets(TranscriptionUpdateAdto updateAdto, double shift) {
        if (shift == 0) {
            return;
        }
        Stream.of(updateAdto.updates, updateAdto.additions)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .forEach(seg -> {
                    if (seg.startTime != null) {
                        seg.startTime = seg.startTime + shift;
                    }
                    if (seg.endTime != null) {
                        seg.endTime = seg.endTime + shift;
                    }
                });
    }

    /** Seconds the clip start sits into the media timeline of its first video file. */
    private static double clipTrimShiftSeconds(IncidentVideoClip clip) {
        // Uses the same anchor as getAdjustedTranscriptSegments, so values shifted here line up
        // with the offsets filtered there.
        long anchor = clip.getVideoFiles().getFirst().getStartTimeStamp().getTime();
        return (clip.getStartTimeStamp().getTime() - anchor) / 1000.0;
    }

    /**
     * Takes a Verify lock for the duration of the change. The lock is acquired outside the try, so
     * a failed acquire has nothing to release.
     */
    public void markTranscriptionAsVerified(Long id, PssVisit visit, AuditSession auditSession) throws NotFoundException, TranscriptionLockedException {
        boolean success = false;
        final String lock = acquireLock(id, visit, auditSession, TranscriptLockType.Verify);
        try {
            Transcript transcript = getFromDatabase.transcript(id);
            if (transcript == null)
                throw new NotFoundException();
            // An already verified transcript is left unchanged and nothing is audited; success
            // then stays false, so the finally block releases the lock as cancelled.
            if (transcript.getVerifiedAt() == null) {
                transcript.setVerifiedAt(DateUtil.getInstant());
                transcript.setVerifiedBy(visit.getActualPssUser());
                updateInDatabase.updateTranscription(transcript);
                success = true;
                logic.auditLogic().logAudit(
                        auditSession != null
                                ? AuditEntryBuilder.create(auditSession)
                                : AuditEntryBuilder.createWithSystemSession(),
                        AuditTemplateType.TRANSCRIPTION_VERIFIED, transcript.getMediaId().toString(), transcript.getVerifiedBy());
            }
        } finally {
            // With cancelled true, a successful release is audited as a lock cancellation; this
            // happens both when verification was skipped and when an exception escaped.
            releaseLock(id, lock, visit, auditSession, !success);
        }
    }

    public List<VideoFile> videosForTranscriptionJob(TranscriptJob transcriptJob) {
        return transcriptJob == null ? new ArrayList<>() : getFromDatabase.videosForTranscriptionJob(transcriptJob);
    }

    /**
     * Check for existence by Id
     *
     * @param id Job Id
     * @return true if the job exists
     */
    public boolean transcriptJobExists(Long id) {
        return getFromDatabase.transcriptJobExists(id);
    }

    /**
     * Only the database core writes job rows; other nodes forward the whole job to the core
     * through the grid.
     */
    public void updateTranscriptionStatus(TranscriptJob transcriptJob) {
        if (logic.gridLogic().isDbCore()) {
            updateTranscriptJobLocal(transcriptJob);
        } else {
            logic.gridLogic().updateTranscriptJobOnCore(transcriptJob);
        }
    }

    /** Applies a transcoding-stage status update from an export job. */
    public void updateTranscodingStatus(TranscriptJob transcriptJob) {
        if (logic.gridLogic().isDbCore()) {
            updateTranscriptJobStatusForExport(transcriptJob.getId(),
                    transcriptJob.getExportJobId(),
                    transcriptJob.getStatus(),
                    transcriptJob.getErrorMessage());
        } else {
            logic.gridLogic().updateTranscriptJobOnCore(transcriptJob);
        }
    }

    private void updateTranscriptJobLocal(TranscriptJob transcriptJob) {
        // The stored status is read before the save, because after saving it would always equal
        // the new status and the audit would never fire; a job with no stored row counts as
        // changed.
        TranscriptJob current = getFromDatabase.jobForId(transcriptJob.getId());
        boolean statusChanged = current == null || !transcriptJob.getStatus().equals(current.getStatus());
        updateInDatabase.saveJob(transcriptJob);
        notifyTranscriptJobUpdated(transcriptJob, statusChanged);
    }

    /** Applies a status update for the given export; see {@link UpdateInDatabase#updateJobStatusForExport}. */
    public void updateTranscriptJobStatusForExport(Long jobId, Long exportJobId,
                                                   TranscriptJob.TranscriptJobStatus status,
                                                   String errorMessage) {
        // The notification is sent only when the database layer returns an update; its flag
        // decides whether a status audit is written.
        updateInDatabase.updateJobStatusForExport(jobId, exportJobId, status, errorMessage)
                .ifPresent(update -> notifyTranscriptJobUpdated(update.job(), update.statusChanged()));
    }

    /** Fires the shared update event and audits status moves only. */
    private void notifyTranscriptJobUpdated(TranscriptJob transcriptJob, boolean statusChanged) {
        // This object is one of the listeners, so firing here also drives transcriptJobUpdated,
        // which moves the job on to its next stage; status-unchanged saves are broadcast but not
        // audited.
        listeners.fireTranscriptJobUpdated(transcriptJob);
        if (statusChanged) {
            logic.auditLogic().logAudit(
                    AuditEntryBuilder.createWithSystemSession(),
                    AuditTemplateType.TRANSCRIPTION_JOB_STATUS_UPDATED,
                    transcriptJob.getSignature(),
                    transcriptJob.getStatus()
            );
        }
    }

    // Callback from PssServerListener
    @Override
    public void transcriptJobUpdated(TranscriptJob transcriptJob) {
        // The debug line is written on every node; only the database core goes on to act on the
        // status.
        debugLog("Transcript job updated: " + transcriptJob.getSignature() + " status: " + transcriptJob.getStatus());
        if (!logic.gridLogic().isDbCore()) return;
        switch (transcriptJob.getStatus()) {
            case CONFIGURED -> {
                debugLog("A new transcript job has arrived (id %s)", transcriptJob.getId());
                queuedJobHelper.fireOffExportJob(transcriptJob);
            }
            // A saved generation result is preferred over re-processing the audio; only when
            // nothing can be resumed is the transcoded audio handed to the post-transcode helper.
            case TRANSCODED -> {
                if (!transcriptionGenerationManager.resumeFromSavedResult(transcriptJob)) {
                    postTranscodeHelper.handleTranscodedAudio(transcriptJob);
                }
            }
            case POST_PROCESSING -> transcriptionGenerationManager.postProcess(transcriptJob);
            // The row is deleted only if it is still CANCELLED for the same export, so a job that
            // was re-queued after the cancel event was sent survives.
            case CANCELLED -> {
                TranscriptJob current = currentJobForNotification(transcriptJob,
                        Set.of(TranscriptJob.TranscriptJobStatus.CANCELLED));
                if (current != null) {
                    failureHandler.noteCompletion(current);
                    updateInDatabase.deleteJob(current);
                }
            }
            // A completion clears the failure history only when the stored row still holds the
            // same completed status and export id.
            case SUCCEEDED, GENERATED_FROM_MANUAL_TRANSCRIPT -> {
                TranscriptJob current = currentJobForNotification(transcriptJob,
                        Set.of(transcriptJob.getStatus()));
                if (current != null) {
                    failureHandler.noteCompletion(current);
                }
            }
            // Every failure status is confirmed against the stored row; the failure handler then
            // decides whether and when to retry.
            case FAILED, FAILED_GENERATING, FAILED_POST_PROCESSING, FAILED_TRANSCODING,
                    FAILED_MISSING_CONFIG, FAILED_BAD_AUTH -> {
                TranscriptJob current = currentJobForNotification(transcriptJob,
                        Set.of(TranscriptJob.TranscriptJobStatus.FAILED,
                                TranscriptJob.TranscriptJobStatus.FAILED_GENERATING,
                                TranscriptJob.TranscriptJobStatus.FAILED_POST_PROCESSING,
                                TranscriptJob.TranscriptJobStatus.FAILED_TRANSCODING,
                                TranscriptJob.TranscriptJobStatus.FAILED_MISSING_CONFIG,
                                TranscriptJob.TranscriptJobStatus.FAILED_BAD_AUTH));
                if (current != null) {
                    failureHandler.handlePostFailureState(current);
                }
            }
            // Intermediate states such as GENERATING and GENERATED need no action here; other
            // components move them along.
            default -> {
            }
        }
    }

    /**
     * Returns the stored job when both its export id and its status still match the
     * notification, otherwise logs the stale notification and returns null.
     */
    private TranscriptJob currentJobForNotification(TranscriptJob notification,
                                                    Set<TranscriptJob.TranscriptJobStatus> expectedStatuses) {
        // Comparing the export id as well as the status rejects events from an earlier export of a
        // job that has since been re-queued or reset; resetTranscriptJobForManualOverwrite sets
        // the export id to null for this reason.
        TranscriptJob current = getFromDatabase.jobForId(notification.getId());
        if (current != null
                && Objects.equals(current.getExportJobId(), notification.getExportJobId())
                && expectedStatuses.contains(current.getStatus())) {
            return current;
        }
        LOG.info("Ignoring stale notification for transcript job %s, export %s, status %s; "
                        + "current export is %s, status %s",
                notification.getId(), notification.getExportJobId(), notification.getStatus(),
                current == null ? null : current.getExportJobId(),
                current == null ? "deleted" : current.getStatus());
        return null;
    }

    public List<TranscriptJobVideoFile> rebuildVideoFilesListForTranscriptJob(TranscriptJob job) {
        return getFromDatabase.rebuildVideoFilesListForTranscriptJob(job);
    }

    public Transcript getTranscription(Long id) {
        return getFromDatabase.transcript(id);
    }

    private void debugLog(String msg, Object... params) {
        if (debug) {
            LOG.info(msg, params);
        }
    }

    @Override
    public void exportJobUpdated(ExportJob exportJob) {
        // Only finished exports of the transcription composition profile concern transcript jobs;
        // all other export updates are ignored.
        if (exportJob.isFinished()) {
            if (exportJob.getProfileType() == ExportProfileType.TRANSCRIPTION_COMPOSITION) {
                TranscriptJob transcriptJob = getFromDatabase.findByExportId(exportJob.getId());
                if (transcriptJob == null) {
                    LOG.error("Transcript job not found for export job %s, cannot progress", exportJob.getId());
                } else {
                    // Behaviour here to 'move' to next stage is driven by transcriptJobUpdated() in this class.
                    debugLog("Transcoding for job %s has completed (%s::%s)", transcriptJob.getId(), exportJob.getId(), exportJob.getState());
                    // A FAILED export maps to FAILED_TRANSCODING, and any other finished state
                    // maps to TRANSCODED; the export's error message is copied either way, even
                    // when it is null.
                    transcriptJob.setStatus(exportJob.getState().equals(ExportJob.ExportJobState.FAILED) ? TranscriptJob.TranscriptJobStatus.FAILED_TRANSCODING :  TranscriptJob.TranscriptJobStatus.TRANSCODED);
                    transcriptJob.setErrorMessage(exportJob.getErrorMessage());
                    updateTranscodingStatus(transcriptJob);
                }
            }
        }
    }

    @Override
    public void exportJobAdded(ExportJob job) {

    }

    @Override
    public void exportJobDeleted(ExportJob job) {

    }

    @Override
    public void exportAnonymousAccessLinkUpdated(ExportJob job) {

    }

    /**
     * The owner is resolved by the same visit, audit session or SYSTEM precedence used when the
     * lock was taken, so both calls must supply the same kind of identity for a match.
     */
    public boolean lockBelongsToUser(Long transcriptId, String acquiredLock, PssVisit visit, AuditSession auditSession) throws TranscriptionLockNotHeldException {
        String username = userNameFromVisitAuditSession(visit, auditSession);
        return transcriptEditLock.userHasLock(transcriptId, acquiredLock, username);
    }
    public boolean renewLock(Long id, String lockId, PssVisit visit, AuditSession auditSession) throws TranscriptionLockNotHeldException {
        String username = userNameFromVisitAuditSession(visit, auditSession);
        return transcriptEditLock.renewLock(id, lockId, username);
    }

    /**
     * Audits only when the lock was actually released by this user and the release is a
     * cancellation; a missing transcript is logged and audited with "n/a" as its signature.
     */
    public void releaseLock(Long id, String acquiredLock, PssVisit visit, AuditSession auditSession, boolean cancelled) {
        String username = userNameFromVisitAuditSession(visit, auditSession);
        if (transcriptEditLock.releaseLock(id, acquiredLock, username) && cancelled) {
            Transcript transcript = getTranscription(id);
            if (transcript == null) {
                LOG.info("Lock (%s) cancelled for transcript %d by user %s, but transcript not found", acquiredLock, id, username);
            }
            logic.auditLogic().logAudit(auditSession != null ?
                            AuditEntryBuilder.create(auditSession).withUser(auditSession.getUser()) :
                            AuditEntryBuilder.createWithSystemSession(),
                    AuditTemplateType.TRANSCRIPTION_LOCK_CANCELLED,transcript == null ? "n/a" : transcript.getSignature());
        }
    }

    /**
     * Checks that the transcript exists before locking, then audits with the template of the
     * requested lock type; the returned lock id must be passed back to renew or release.
     */
    public String acquireLock(Long id, PssVisit visit, AuditSession auditSession, TranscriptLockType lockType) throws TranscriptionLockedException, NotFoundException {

        Transcript transcript = getTranscription(id);
        if (transcript == null)
            throw new NotFoundException();
        String username = userNameFromVisitAuditSession(visit, auditSession);
        // The transcript's signature is passed to the lock as a string along with the id; if the
        // lock is held by someone else, this call throws and no audit is written.
        final String lockId = transcriptEditLock.tryAcquireLock(id, transcript.getSignature().toString(), username);
        logic.auditLogic().logAudit(auditSession != null ?
                        AuditEntryBuilder.create(auditSession).withUser(auditSession.getUser()) :
                        AuditEntryBuilder.createWithSystemSession(),
                lockType.getAuditTemplateType(), transcript.getSignature());
        return lockId;
    }

    public TranscriptionsUpdateLocker.LockingUser getLockingUser(Long transcriptId) {
        return transcriptEditLock.getLockingUser(transcriptId);
    }

    /**
     * Rebuilds a clip's transcripts from its annotations inside one outer transaction. If no clip
     * transcript exists, new transcripts and a job are created. Otherwise the existing transcript
     * is locked and overwritten, unless only new transcripts were requested. Either way, every
     * involved transcript gets a copy of the segments, and the job is completed on commit.
     */
    void replaceTranscriptionWithManualTranscription(IncidentVideoClip clip, PssUserOrGroup editedBy, AuditSession auditSession, boolean createNewTranscriptsOnly) {
        String lockId = null;
        // The annotation segments are built before the transaction opens, so a build failure
        // leaves the database untouched.
        List<TranscriptSegment> segments = new ManualTranscriptionBuilder(clip).buildSegmentsFromAnnotations();

        try (PssHibernateThreadContext ctxt = getOuterContext()) {
            List<Transcript> transcripts = new ArrayList<>();

            final Transcript transcript = getTranscriptForClip(clip, ctxt);
            TranscriptJob transcriptJob;
            if (transcript == null) {
                List<Transcript> newTranscripts = createNewTranscriptsAndJobForManualOverwrite(clip, ctxt);
                transcripts.addAll(newTranscripts);
                // The clip transcript is the first element of the new list and carries the job
                // that the video file transcripts share.
                transcriptJob = newTranscripts.getFirst().getTranscriptJob();
            } else {
                if (createNewTranscriptsOnly) {
                    LOG.info("Clip %d already has a transcription (%s), skipping creation of new manual transcript", clip.getId(), transcript.getSignature());
                    // Rolling back discards anything read or locked in this transaction before
                    // returning.
                    ctxt.rollback();
                    return;
                }
                try {
                    // On this path lockId is non-null, which later makes applySegmentsAndAudit
                    // release the lock instead of auditing a creation.
                    lockId = lockAndUpdateTranscriptForManualOverwrite(clip, auditSession, transcript, ctxt);
                    transcripts.add(transcript);

                    // Lock the job row in the DB once the lock on the transcript is held.
                    transcriptJob = transcript.getTranscriptJob();
                    if (transcriptJob != null) {
                        // Re-reads the job with a row lock so that concurrent status updates to
                        // the same job wait until this transaction ends.
                        transcriptJob = ctxt.db.transcriptJobs.getLocked(transcriptJob.getId());
                    }

                    // Remove all segments from the linked video file transcripts; they receive the manual segments below.
                    var videoFileTranscripts = deleteSegmentsFromLinkedVideoFileTranscripts(transcript, ctxt);
                    transcripts.addAll(videoFileTranscripts); // Add all of the linked VF transcripts to the transcripts list.
                } catch (TranscriptionLockedException e) {
                    LOG.warn("Could not acquire lock for manual transcription of clip %d, skipping. Message: %s", clip.getId(), e.getMessage());
                    ctxt.rollback();
                    return;
                } catch (RuntimeException e) {
                    if (lockId != null) {
                        releaseLock(transcript.getId(), lockId, null, auditSession, true);
                    }
                    throw e;
                }
            }
            // The transcript file is written from the annotation segments before the segments are
            // saved; a failure there is logged and the overwrite still commits.
            createTranscriptFileForManualTranscription(transcriptJob, segments);
            addSegmentsToTranscriptsAndAudit(lockId, editedBy, auditSession, transcripts, segments, ctxt);
            completeManualTranscriptJob(transcriptJob, ctxt);
            ctxt.commit();
        }
    }

    /**
     * Marks the manual transcript job complete. The failure handler bookkeeping and the
     * status notification run only once the transaction commits.
     */
    void completeManualTranscriptJob(TranscriptJob job, PssHibernateThreadContext ctxt) {
        // A transcript with no job has nothing to complete. Otherwise the row is updated in this
        // transaction, and the callbacks run only after commit, so nothing is announced if the
        // transaction rolls back.
        if (job == null) {
            return;
        }
        job.setStatus(TranscriptJob.TranscriptJobStatus.GENERATED_FROM_MANUAL_TRANSCRIPT);
        job.setErrorMessage(null);
        job.setCompletedAt(DateUtil.getInstant());
        ctxt.db.transcriptJobs.update(job);
        ctxt.onCommit(() -> {
            // Recording the attempt before the completion leaves the failure handler with a
            // finished job and no pending retry.
            failureHandler.noteCurrentAttempt(job);
            failureHandler.noteCompletion(job);
            notifyTranscriptJobUpdated(job, true);
        });
    }

    void createTranscriptFileForManualTranscription(TranscriptJob transcriptJob, List<TranscriptSegment> segments) {
        // Only jobs without a transcript file get one, so an existing generated file is never
        // replaced by the manual one.
        if (transcriptJob == null || transcriptJob.getTranscriptFile() != null) {
            return;
        }
        try {
            var metadata = createManualTranscriptFileMetadata(transcriptJob, segments);
            transcriptFileService.createAndPopulateTranscriptFile(transcriptJob, metadata);
        } catch (TranscriptFileCreationException e) {
            LOG.error(e, "Failed to create manual transcript file for job %s", transcriptJob.getSignature());
        }
    }

    /**
     * Produces JSON with metadata (duration, one channel, extra flags) and
     * results.channels[0].alternatives[0], holding paragraphs.paragraphs and the full transcript
     * text. Segments are sorted by start, and a null list is treated as empty. Example: "Hello"
     * from 0 to 2 and "there" from 3 to 5 give the transcript "Hello there" and a duration of 5.0.
     */
    String createManualTranscriptFileMetadata(TranscriptJob transcriptJob, List<TranscriptSegment> segments) {
        List<TranscriptSegment> sortedSegments = segments == null ? List.of() : segments.stream()
                .sorted(Comparator.comparingDouble(TranscriptSegment::getStartOffset))
                .toList();
        // Duration is the largest end offset rather than the last segment's end, because segments
        // sorted by start may end out of order; with no segments it is 0.
        double duration = sortedSegments.stream()
                .mapToDouble(TranscriptSegment::getEndOffset)
                .max()
                .orElse(0);

        // One map is shared across all paragraphs, so a given speaker name gets the same index in
        // every paragraph of this file.
        var speakerIndexMap = new HashMap<String, Integer>();
        JsonArray paragraphs = new JsonArray();
        for (TranscriptSegment segment : sortedSegments) {
            JsonObject paragraph = createParagraph(segment, speakerIndexMap);
            paragraphs.add(paragraph);
        }

        JsonObject paragraphsContainer = new JsonObject();
        paragraphsContainer.add("paragraphs", paragraphs);

        JsonObject alternative = new JsonObject();
        alternative.add("paragraphs", paragraphsContainer);
        // Segment texts are trimmed and joined with single spaces, and segments whose trimmed text
        // is empty are left out.
        alternative.addProperty("transcript", sortedSegments.stream()
                .map(segment -> StringUtil.trimToEmpty(segment.getText()))
                .filter(StringUtil::isNotEmpty)
                .collect(Collectors.joining(" ")));
        JsonArray alternatives = new JsonArray();
        alternatives.add(alternative);

        JsonObject channel = new JsonObject();
        channel.add("alternatives", alternatives);
        JsonArray channels = new JsonArray();
        channels.add(channel);

        JsonObject results = new JsonObject();
        results.add("channels", channels);

        JsonObject metadata = createMetadata(transcriptJob, duration);

        JsonObject root = new JsonObject();
        root.add("metadata", metadata);
        root.add("results", results);
        return root.toString();
    }

    /**
     * Each segment becomes one paragraph holding a single sentence with the same text and times;
     * speaker_name is added only for a non-blank speaker, while the numeric speaker index is
     * always present.
     */
    private JsonObject createParagraph(TranscriptSegment segment, Map<String, Integer> speakerIndexMap) {
        JsonObject sentence = new JsonObject();
        sentence.addProperty("text", StringUtil.trimToEmpty(segment.getText()));
        sentence.addProperty("start", segment.getStartOffset());
        sentence.addProperty("end", segment.getEndOffset());
        JsonArray sentences = new JsonArray();
        sentences.add(sentence);

        JsonObject paragraph = new JsonObject();
        paragraph.add("sentences", sentences);
        paragraph.addProperty("speaker", speakerIndex(segment.getSpeaker(), speakerIndexMap));
        if (StringUtil.isNotBlank(segment.getSpeaker())) {
            paragraph.addProperty("speaker_name", segment.getSpeaker());
        }
        paragraph.addProperty("start", segment.getStartOffset());
        paragraph.addProperty("end", segment.getEndOffset());
        return paragraph;
    }

    /**
     * The extra flags are written as the strings "false", "true" and "true", not as JSON booleans;
     * jobId is included only when the job and its id exist.
     */
    private JsonObject createMetadata(TranscriptJob transcriptJob, double duration) {
        JsonObject extra = new JsonObject();
        if (transcriptJob != null && transcriptJob.getId() != null) {
            extra.addProperty("jobId", transcriptJob.getId().toString());
        }
        extra.addProperty("multichannel_value", "false");
        extra.addProperty("diarization", "true");
        extra.addProperty("manual", "true");

        JsonObject metadata = new JsonObject();
        metadata.addProperty("duration", duration);
        metadata.addProperty("channels", 1);
        metadata.add("extra", extra);
        return metadata;
    }

    /**
     * An empty speaker maps to 0. A "Speaker N" label maps to N and records that label. Any other
     * name gets the map size at its first sighting: after "Speaker 2" has been recorded, "Alice"
     * gets 1 and keeps it for later segments.
     */
    private static int speakerIndex(String speaker, Map<String, Integer> speakerIndexMap) {
        if (StringUtil.isEmpty(speaker))
            return 0;
        var matcher = SPEAKER_INDEX_PATTERN.matcher(speaker);
        if (matcher.matches()) {
            int index = Integer.parseInt(matcher.group(1));
            speakerIndexMap.putIfAbsent("Speaker " + index, index);
            return index;
        }
        return speakerIndexMap.computeIfAbsent(speaker, s -> speakerIndexMap.size());
    }

    /**
     * Video file transcripts are found with a null audio stream index; each found transcript loses
     * all its segments in this transaction and is returned so it can receive the manual segments.
     */
    private Collection<Transcript> deleteSegmentsFromLinkedVideoFileTranscripts(Transcript transcript, PssHibernateThreadContext ctxt) {
        TranscriptJob transcriptJob = transcript.getTranscriptJob();
        List<VideoFile> videoFiles = videosForTranscriptionJob(transcriptJob);
        Collection<Transcript> transcripts = new ArrayList<>();
        videoFiles.forEach(videoFile -> {
            Transcript transcription = getTranscriptionForVideo(videoFile.getId(), null);
            if (transcription != null) {
                ctxt.db.transcriptSegments.deleteAllSegmentsForTranscript(transcription);
                transcripts.add(transcription);
            }
        });
        return transcripts;
    }

    /**
     * Each transcript gets its own copies, because applySegmentsAndAudit assigns the transcript to
     * every segment it saves; sharing instances would move them from one transcript to the next.
     */
    private void addSegmentsToTranscriptsAndAudit(String lockId, PssUserOrGroup editedBy, AuditSession auditSession,
                                                  Collection<Transcript> transcripts, List<TranscriptSegment> segments, PssHibernateThreadContext ctxt) {
        for (Transcript transcript : transcripts) {
            List<TranscriptSegment> copiedSegments = segments.stream().map(TranscriptSegment::copy).toList();
            applySegmentsAndAudit(editedBy, auditSession, copiedSegments, transcript, ctxt, lockId);
        }
    }

    Transcript getTranscriptForClip(IncidentVideoClip clip, PssHibernateThreadContext ctxt) {
        return ctxt.db.transcripts.getByMediaIdAndType(clip.getId(), Transcript.TranscriptMediaType.CLIP, 0);
    }

    /**
     * Saves the segments, clears verification, and audits every transcript as a manual overwrite.
     * A transcript without a lock id is also audited as newly created; otherwise the lock is
     * released without a cancellation audit.
     */
    void applySegmentsAndAudit(PssUserOrGroup editedBy, AuditSession auditSession, List<TranscriptSegment> segments,
                               Transcript transcript, PssHibernateThreadContext ctxt, String lockId) {
        segments.forEach(segment -> {
            segment.setTranscript(transcript);
            ctxt.db.transcriptSegments.save(segment);
        });
        resetStatus(editedBy, transcript);
        AuditEntryBuilder session = auditSession != null ? AuditEntryBuilder.create(auditSession).withUser(auditSession.getUser()) : AuditEntryBuilder.createWithSystemSession();
        if (lockId != null) {
            // The visit is null here, as it was in acquireLock, so the owner resolves to the same
            // audit-session user or SYSTEM and the release matches the lock holder.
            releaseLock(transcript.getId(), lockId, null, auditSession, false);
        } else {
            logic.auditLogic().logAudit(session, AuditTemplateType.TRANSCRIPTION_CREATED, transcript.getSignature());
        }
        logic.auditLogic().logAudit(session, AuditTemplateType.TRANSCRIPTION_MANUAL_OVERWRITE , transcript.getSignature());
    }

    /**
     * A manual edit invalidates any earlier verification, so the verifier and the verification
     * time are cleared along with recording the editor.
     */
    void resetStatus(PssUserOrGroup editedBy, Transcript transcript) {
        transcript.setEditedAt(DateUtil.getInstant());
        transcript.setEditedBy(editedBy);
        transcript.setVerifiedAt(null);
        transcript.setVerifiedBy(null);
    }


    /**
     * Reuses the first existing job found for the clip's video files (row-locked), or saves a new
     * job with GENERATED_FROM_MANUAL_TRANSCRIPT status. A clip transcript is created first in the
     * list, followed by a segment-free transcript for each distinct non-null video file of the
     * job.
     */
    private List<Transcript> createNewTranscriptsAndJobForManualOverwrite(IncidentVideoClip clip, PssHibernateThreadContext ctxt) {
        TranscriptJob transcriptJob = findTranscriptJobForVideoFiles(clip);
        if (transcriptJob == null) {
            transcriptJob = createNewTranscriptJob(clip);
            ctxt.db.transcriptJobs.save(transcriptJob);
        } else {
            transcriptJob = ctxt.db.transcriptJobs.getLocked(transcriptJob.getId());
        }
        List<Transcript> transcripts = new ArrayList<>();
        // Transcript for the clip
        Transcript transcript = createNewTranscript(clip, transcriptJob);
        transcripts.add(transcript);
        ctxt.db.transcripts.save(transcript);
        // Transcript for each video file in the new job
        final var transcriptJobForVideoFiles = transcriptJob;
        transcriptJob.getVideoFiles().stream()
                .map(TranscriptJobVideoFile::getVideoFileId)
                .filter(Objects::nonNull)
                .distinct()
                .map(videoFileId -> getSegmentFreeTranscriptForVideoFile(videoFileId, transcriptJobForVideoFiles, ctxt))
                .forEach(transcripts::add);
        return transcripts;
    }

    /**
     * Returns the VF-level transcript for the given video id, creating one if needed and removing any segments if it exists.
     * Does NOT acquire a lock, as this is only used for new transcripts or new jobs.
     */
    private Transcript getSegmentFreeTranscriptForVideoFile(long videoFileId, TranscriptJob transcriptJob, PssHibernateThreadContext ctxt) {
        // Looks up audio stream 0, the only stream manual transcripts use.
        var transcript = getFromDatabase.transcriptForVideo(videoFileId, 0);
        if (transcript == null) {
            transcript = createNewVideoTranscript(videoFileId, transcriptJob);
            ctxt.db.transcripts.save(transcript);
        } else {
            ctxt.db.transcriptSegments.deleteAllSegmentsForTranscript(transcript);
        }
        return transcript;
    }

    /**
     *
     * The incident clip is only a wrapper for a number of existing videos. If a video
     * file transcription job has already been run we will 'find' it here
     *
     * This method will not create a new TranscriptJob or a new Transcript
     *
     * @param clip The clip whose video files are searched
     * @return The first transcript job found for the clip's video files, or null
     */
    private TranscriptJob findTranscriptJobForVideoFiles(IncidentVideoClip clip) {
        // Returns the job of the first video file, in clip order, that has a stream 0 job; a clip
        // with no video file list yields null.
        List<VideoFile> videoFiles = clip.getVideoFiles();
        if (videoFiles != null) {
            return videoFiles.stream().map(videoFile -> getFromDatabase.transcriptJobForVideo(videoFile.getId(), 0))
                    .filter(Objects::nonNull)
                    .findFirst().orElse(null);
        }
        return null;
    }


    /**
     * A builder failure is logged and rethrown as an Error; processClipsWithManualTranscriptions
     * catches Throwable, so only that clip is skipped.
     */
    TranscriptJob createNewTranscriptJob(IncidentVideoClip clip) {
        try {
            return new TranscriptJobBuilder(logic)
                    .withAudioStreamIndex(0)
                    .withClip(clip)
                    .withStatus(TranscriptJob.TranscriptJobStatus.GENERATED_FROM_MANUAL_TRANSCRIPT)
                    .build();
        } catch (TranscriptionJobCreationException e) {
            LOG.error("Failed to create transcript job for manual transcription of clip %d: %s", clip.getId(), e.getMessage());
            throw new Error("Failed to create transcript job for manual transcription");
        }
    }

    /**
     * New clip transcripts always use audio stream 0 and an original offset of 0, with a fresh
     * random UUID signature; the caller saves them.
     */
    Transcript createNewTranscript(IncidentVideoClip clip, TranscriptJob transcriptJob) {
        Transcript transcript = new Transcript();
        transcript.setSignature(java.util.UUID.randomUUID());
        transcript.setMediaType(Transcript.TranscriptMediaType.CLIP);
        transcript.setMediaId(clip.getId());
        transcript.setAudioStreamIndex(0);
        transcript.setCreatedAt(DateUtil.getInstant());
        transcript.setTranscriptJob(transcriptJob);
        transcript.setOriginalOffset(0);

        return transcript;
    }

    /**
     * Same defaults as createNewTranscript, but typed as VIDEO and keyed by the video file id.
     */
    private Transcript createNewVideoTranscript(Long videoFileId, TranscriptJob transcriptJob) {
        Transcript transcript = new Transcript();
        transcript.setSignature(java.util.UUID.randomUUID());
        transcript.setMediaType(Transcript.TranscriptMediaType.VIDEO);
        transcript.setMediaId(videoFileId);
        transcript.setAudioStreamIndex(0);
        transcript.setCreatedAt(DateUtil.getInstant());
        transcript.setTranscriptJob(transcriptJob);
        transcript.setOriginalOffset(0);

        return transcript;
    }

    /**
     * Locks the transcript, resets its transcript job to GENERATED_FROM_MANUAL_TRANSCRIPT status,
     * rebuilds the job's video files and removes the transcript's segments; the caller adds the
     * replacement segments.
     *
     * @param clip The clip containing the annotations to get updated video files from.
     * @param transcript The transcript to process
     * @return Lock ID for unlocking when complete
     */
    String lockAndUpdateTranscriptForManualOverwrite(IncidentVideoClip clip, AuditSession auditSession, Transcript transcript, PssHibernateThreadContext ctxt) throws TranscriptionLockedException {
        // The lock is taken with a null visit, so its owner is the audit session's user or SYSTEM;
        // the job is reset only when the transcript has one.
        String lockId = acquireLock(transcript.getId(), null, auditSession, TranscriptLockType.ManualOverwrite);
        TranscriptJob transcriptJob = transcript.getTranscriptJob();
        if (transcriptJob != null)
            resetTranscriptJobForManualOverwrite(clip, transcriptJob, transcript, ctxt);
        return lockId;
    }

    /**
     * Setting the export id to null makes later notifications from the job's old export look stale
     * to currentJobForNotification and dispatchRetry. The video file list is rebuilt in place and
     * must not be empty, because getFirst throws on an empty list.
     */
    void resetTranscriptJobForManualOverwrite(IncidentVideoClip clip, TranscriptJob transcriptJob, Transcript transcript, PssHibernateThreadContext ctxt) {
        transcriptJob.setStatus(TranscriptJob.TranscriptJobStatus.GENERATED_FROM_MANUAL_TRANSCRIPT);
        transcriptJob.setOriginalClipId(clip.getId());
        transcriptJob.setExportJobId(null);
        transcriptJob.getVideoFiles().clear();
        List<TranscriptJobVideoFile> videos =  rebuildVideoFilesListForTranscriptJob(transcriptJob);
        transcriptJob.getVideoFiles().addAll(videos);
        transcriptJob.setStartTimestamp(transcriptJob.getVideoFiles().getFirst().getStartTimestamp());

        ctxt.db.transcriptSegments.deleteAllSegmentsForTranscript(transcript);
    }

    /**
     * Replaces the transcriptions of the given clips with transcriptions built from their
     * annotations, creating transcripts and a transcript job where none exist.
     * Does nothing unless AI transcription is available.
     *
     * @param addedClipIds The ids of the clips to process for manual transcriptions
     * @param auditSession The session used for audit trail entries
     * @param createNewTranscriptsOnly Skip clips that already have a transcription
     */
    public void processClipsWithManualTranscriptions(List<Long> addedClipIds, AuditSession auditSession, boolean createNewTranscriptsOnly) {
        // Each clip is loaded in its own short read-only context, and ids with no clip are
        // dropped. Each remaining clip is processed in its own transaction, so one failure is
        // logged without stopping the rest; a null audit session fails inside the guarded call.
        if (!PssOptionalFeature.hasAiTranscription() || addedClipIds == null || addedClipIds.isEmpty()) return;

        addedClipIds.stream()
                .map(clipId -> { // Get the IncidentVideoClip
                    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                        return ctxt.db.incidentVideoClips.get(clipId);
                    }
                })
                .filter(Objects::nonNull)
                .forEach(clip -> { // Process the clips
                    try {
                        replaceTranscriptionWithManualTranscription(clip, auditSession.getPssUser(), auditSession, createNewTranscriptsOnly);
                    } catch (Throwable e) {
                        LOG.error(e, "Failed to process manual transcription for clip %d", clip.getId());
                    }
                });
    }

    /**
     * Finds the username from the visit, otherwise from the audit session, otherwise "SYSTEM".
     *
     * @param visit The web visit, may be null
     * @param auditSession The audit session, may be null
     * @return The username
     */
    public String userNameFromVisitAuditSession(PssVisit visit, AuditSession auditSession) {
        // A visit wins over an audit session, and within the session its PSS user's name is
        // preferred over the session username.
        if (visit != null)
            return visit.getUsername();
        else if (auditSession != null)
            return auditSession.getPssUser() == null ? auditSession.getUsername() : auditSession.getPssUser().getUsername();
        return "SYSTEM";
    }

    /**
     * Process all annotation on clips into transcripts.
     */
    public void createTranscriptsFromAllManualTranscripts() {
        // Collects ids in one read-only pass, then processes them in blocks of 10 with
        // createNewTranscriptsOnly true, so clips that already have a transcript are skipped.
        // Example: 23 clips are processed as 1 to 10, 11 to 20 and 21 to 23.
        List<Long> clipIdsWithManualTranscriptions = new ArrayList<>();
        LOG.info("Finding clips with manual transcriptions...");
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.incidentVideoClips.processAllRedactedClips(clip -> {
                if (AnnotationConfig.hasTranscription(clip.getAnnotationConfig())) {
                    clipIdsWithManualTranscriptions.add(clip.getId());
                }
            });
        }
        LOG.info("Found %d clips with manual transcriptions.", clipIdsWithManualTranscriptions.size());
        int blockSize = 10;
        for (int i = 0; i < clipIdsWithManualTranscriptions.size(); i += blockSize) {
            int end = Math.min(i + blockSize, clipIdsWithManualTranscriptions.size());
            var block = clipIdsWithManualTranscriptions.subList(i, end);
            LOG.info("Processing clips with manual transcriptions, %d to %d...", i + 1, end);
            try {
                processClipsWithManualTranscriptions(block, AuditSession.SYSTEM, true);
            } catch (Throwable e) {
                LOG.error(e, "Failed to process manual transcriptions for clips %d to %d", i + 1, end);
            }
        }
    }

    public TranscriptJob validateAndInitiateTranscriptJob(Long videoId, Long clipId, int audioStreamIndex, AuditSession auditSession) throws TranscriptionJobCreationException {
        // Exactly one of videoId and clipId must be given; a missing video or clip then raises
        // NotFoundException from findVideo or findClip.
        if ((videoId == null && clipId == null) || (videoId != null && clipId != null)) {
            throw new IllegalArgumentException("Invalid request to initiate transcript job - must provide either videoId or incidentClipId, and not both");
        }

        // For an existingVideoFile we have a 'media id' - the id of the video file
        VideoFile videoFile = videoId != null ? findVideo(videoId) : null;
        // For an incident clip we have 'media id' - the id of the clip + the media ids of all the video files for the clip
        IncidentVideoClip clip = clipId != null ? findClip(clipId) : null;
        try {
            // For a video request the clip is null, so this always returns null and a new job is
            // created. For a clip, an existing job is returned if its clip transcript can be built
            // from transcripts of the clip's video files.
            TranscriptJob transcriptJob = logic.transcriptionsLogic().getTranscriptJobForClipBasedOnExistingVideoFilesAndCreateNewTranscriptAsRequired(clip, audioStreamIndex, auditSession);
            // If we already have a job, simply return it.
            if (transcriptJob != null) return transcriptJob;
            // Otherwise we need to create a new job and export job
            transcriptJob = TranscriptJobCreator.build(logic).createTranscriptJob(videoFile, clip, null, audioStreamIndex, auditSession);
            // Firing the event passes the new job to transcriptJobUpdated, which acts on it
            // according to its status.
            getLogic().getServerListeners().fireTranscriptJobUpdated(transcriptJob);
            return transcriptJob;
        } catch (TranscriptionJobCreationException e) {
            LOG.error(e, "Failed to create transcript job for videoId %d, clipId %d, audioStreamIndex %d: %s", videoId, clipId, audioStreamIndex, e.getMessage());
            throw e;
        }
    }

    /**
     * Takes a list of new clips and for those that are available, attaches the existing transcription to the clip.
     */
    public void attachExistingMediaTranscriptionsToNewClips(List<Long> addedClipIds, AuditSession auditSession) {
        // Each clip reuses an existing stream 0 job of its video files, if there is one, to build
        // a combined clip transcript; clips without such jobs are left without a transcript.
        if (!PssOptionalFeature.hasAiTranscription() || addedClipIds == null || addedClipIds.isEmpty()) return;

        for (Long clipId : addedClipIds) {
            IncidentVideoClip clip = getFromDatabase.getIncidentVideoClipFor(clipId);
            if (clip == null) continue;

            // For the clip, see if we can find a transcript job based on the clip's video files and, if so, create a new Transcript for the clip
            getTranscriptJobForClipBasedOnExistingVideoFilesAndCreateNewTranscriptAsRequired(clip, 0, auditSession);
        }
    }

    /**
     * Takes a list of cloned clips and attaches the original clip's transcript segments to the
     * new cloned clip. Mirrors {@link #attachExistingMediaTranscriptionsToNewClips} for cloned
     * clips, where the transcription is taken from the source clip.
     *
     * @param clonedClips Pairs of (newClip, originalClipId).
     * @param auditSession The audit session for creating new transcript records.
     */
    public void attachExistingClipTranscriptionsToClonedClips(List<LogicImpl.ClonedClipIdMapping> clonedClips,
                                                              AuditSession auditSession) {
        // Missing new or original clips, and originals with no transcripts, are skipped.
        if (!PssOptionalFeature.hasAiTranscription()
                || clonedClips == null || clonedClips.isEmpty()) return;

        for (LogicImpl.ClonedClipIdMapping mapping : clonedClips) {
            IncidentVideoClip newClip = getFromDatabase.getIncidentVideoClipFor(mapping.newClip().getId());
            if (newClip == null) continue;

            IncidentVideoClip originalClip = getFromDatabase.getIncidentVideoClipFor(mapping.originalClipId());
            if (originalClip == null) continue;

            java.util.List<Transcript> transcripts = getFromDatabase.allTranscriptsForClip(originalClip.getId());
            if (transcripts == null || transcripts.isEmpty()) continue;

            for (Transcript transcript : transcripts) {
                // Each copied transcript keeps the original's job, while its segments are copies,
                // so the two clips' segments stay separate rows.
                Transcript newTranscript = transcriptionGenerationManager.buildTranscript(
                        transcript.getTranscriptJob(), null, newClip);
                java.util.List<TranscriptSegment> segments = getFromDatabase.transcriptSegments(transcript).stream()
                        .map(TranscriptSegment::copy)
                        .toList();
                transcriptionGenerationManager.saveTranscriptToDb(logic, newTranscript, segments, auditSession);
            }
        }
    }

    /**
     * Takes the first existing job for the clip's video files on the given stream and saves a new
     * clip transcript combined from those videos' transcripts; returns null, and saves nothing,
     * when there is no job or no matching video transcript.
     */
    private TranscriptJob getTranscriptJobForClipBasedOnExistingVideoFilesAndCreateNewTranscriptAsRequired(IncidentVideoClip clip, int audioStreamIndex, AuditSession auditSession) {
        if (clip == null) return null;
        var existingJobs = getFromDatabase.transcriptJobsForClipVideos(clip, audioStreamIndex);

        if (existingJobs.isEmpty()) return null;
        // If we have a transcript job, we will re-use it for the new clip.
        var job = existingJobs.getFirst();
        // Each transcript ties to a video file and its segments relate to the whole video.
        var transcriptAndSegments = getTranscriptAndSegmentsForClipVideos(job, clip, audioStreamIndex);

        if (transcriptAndSegments.isEmpty()) return null;
        // We will create a new transcript for the clip and save segments for the clip. Note - it links to the same job but that is ok.
        transcriptionGenerationManager.combineAndSaveNewTranscriptFromMultipleTranscriptsToDb(job, clip, transcriptAndSegments, auditSession);
        return job;
    }

    /** Returns the transcript and segments for each video file in the clip, if they exist. */
    public List<TranscriptAndSegments> getTranscriptAndSegmentsForClipVideos(TranscriptJob job, IncidentVideoClip clip, int audioStreamIndex) {
        // Walks the job's video files in order so each result keeps its index in the job list.
        // Example: the job has videos A, B and C, and the clip holds B and C, so the results carry
        // indices 1 and 2.
        Set<Long> clipVideoIds = clip.getVideoFiles().stream().map(VideoFile::getId).collect(Collectors.toSet());
        return IntStream.range(0, job.getVideoFiles().size()).mapToObj(i -> {
            TranscriptJobVideoFile jobVideoFile = job.getVideoFiles().get(i);
            Long videoFileId = jobVideoFile.getVideoFileId();
            if (!clipVideoIds.contains(videoFileId)) return null;
            Transcript transcript = getFromDatabase.transcriptForVideo(videoFileId, audioStreamIndex);
            if (transcript == null) return null;
            List<TranscriptSegment> segments = getFromDatabase.transcriptSegments(transcript);
            return new TranscriptAndSegments(i, transcript, segments);
        }).filter(Objects::nonNull).toList();
    }

    /** Carries the video file's position in the job's video file list. */
    record TranscriptAndSegments(int jobVideoFileIndex, Transcript transcript, List<TranscriptSegment> segments) {}

    /**
     * The context is closed before the null check, so the NotFoundException is raised outside any
     * database session.
     */
    private IncidentVideoClip findClip(Long clipId) {
        IncidentVideoClip clip;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            clip = ctxt.db.incidentVideoClips.get(clipId);
        }
        if (clip == null) throw new NotFoundException("Incident video clip not found for id: " + clipId);
        return clip;
    }

    private VideoFile findVideo(Long videoId) {
        VideoFile videoFile;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            videoFile = ctxt.db.videoFiles.get(videoId);
        }
        if (videoFile == null) throw new NotFoundException("Video file not found for id: " + videoId);
        return videoFile;
    }

    /**
     * Creates a TranscriptionReverter with functional interfaces that delegate to TranscriptionLogic.
     *
     * @return TranscriptionReverter object
     */
    public TranscriptionReverter getReverter() {
        // A new reverter is built on each call. Saved segments come from the generation manager,
        // and a reset is audited through an event built with translations and written by log.
        return new TranscriptionReverter(
                            getFromDatabase,
                            updateInDatabase,
                            transcriptionGenerationManager::getSavedSegments,
                            (id, auditSession) -> {
                                var event = logic.auditLogic().buildEventWithTranslations(
                                        AuditEntryBuilder.create(auditSession),
                                        AuditTemplateType.TRANSCRIPTION_RESET_TO_ORIGINAL,
                                        Long.toString(id));
                                log(event);
                            }
                        );
    }

    /**
     * To be called when the transcription settings or credentials change. Jobs waiting on
     * missing configuration or bad credentials are moved back to CONFIGURED and re-dispatched.
     */
    public void notifySettingsUpdated() {
        // Only jobs still in one of these statuses when the transition is written are moved to
        // CONFIGURED with a null error message. Each accepted job then goes straight to
        // transcriptJobUpdated, which queues a new export for it.
        var waitingStatuses = Set.of(
                TranscriptJob.TranscriptJobStatus.FAILED_MISSING_CONFIG,
                TranscriptJob.TranscriptJobStatus.FAILED_BAD_AUTH
        );
        List<TranscriptJob> retry = getFromDatabase.findAll().stream()
                .filter(job -> waitingStatuses.contains(job.getStatus()))
                .toList();

        debugLog("%s jobs are candidates for retry after settings or credentials changed", retry.size());

        retry.forEach(job -> updateInDatabase.transitionGenerationJob(
                        job,
                        waitingStatuses,
                        TranscriptJob.TranscriptJobStatus.CONFIGURED,
                        null)
                .ifPresent(this::transcriptJobUpdated));
    }

    /**
     * Creates transcript files for all transcription jobs that have metadata set, then clears
     * the metadata field of those jobs.
     */
    public void createTranscriptionFilesFromMetadata() {
        // Metadata is cleared only after its file was created, so a job whose file creation failed
        // keeps its metadata and is picked up again on the next call.
        List<TranscriptJob> jobsWithMetadata = getFromDatabase.findAll().stream()
                .filter(job -> StringUtil.isNotEmpty(job.getMetadata()))
                .toList();

        if (!jobsWithMetadata.isEmpty()) {
            LOG.info("Creating transcript files for %d jobs with existing metadata", jobsWithMetadata.size());

            var fileService = new TranscriptFileService(
                    new DbTranscriptFileRepository(logic),
                    new StorageTranscriptFileContentStore(logic));

            jobsWithMetadata.forEach(job -> {
                try {
                    fileService.createAndPopulateTranscriptFile(job, job.getMetadata());
                    updateInDatabase.clearTranscriptJobMetadata(job);
                } catch (TranscriptFileCreationException e) {
                    LOG.error(e, "Failed to create transcript file for job %s", job.getSignature());
                }
            });
        }
    }

    /**
     * Cancels all transcription jobs for the provided videos.
     * @param deleteVideoFiles Video files about to be deleted from the incident.
     * @param auditSession The session used for audit trail entries.
     */
    public void cancelTranscriptionJobs(Collection<VideoFile> deleteVideoFiles, AuditSession auditSession) {
        // Every transcript job linked to any of the given video files is cancelled, each on its
        // own.
        final var deleteVideoFileIds = deleteVideoFiles.stream().map(VideoFile::getId).toList();
        final var jobs = getFromDatabase.transcriptJobsForVideoIds(deleteVideoFileIds);
        jobs.forEach(job -> cancelTranscriptionJob(job, auditSession));
    }

    private void cancelTranscriptionJob(TranscriptJob job, AuditSession auditSession) {
        // The linked export is deleted first, even when the transcript job itself has already
        // finished.
        cancelLinkedExportJob(job, auditSession);
        var status = job.getStatus();
        if (status == TranscriptJob.TranscriptJobStatus.SUCCEEDED ||
                status == TranscriptJob.TranscriptJobStatus.CANCELLED) {
            LOG.trace("Transcript job %s is completed and does not require cancelling.", job.getId());
            return;
        }
        // The job is marked cancelled and saved directly, its failure history is cleared so no
        // retry runs, and the status audit is written here rather than through a listener event.
        job.setStatus(TranscriptJob.TranscriptJobStatus.CANCELLED);
        job.setCompletedAt(DateUtil.getInstant());
        job.setErrorMessage("Transcription cancelled because source media was deleted");
        updateInDatabase.saveJob(job);
        failureHandler.noteCompletion(job);
        var auditEntryBuilder = auditSession != null
            ? AuditEntryBuilder.create(auditSession)
            : AuditEntryBuilder.createWithSystemSession();
        logic.auditLogic().logAudit(
            auditEntryBuilder,
            AuditTemplateType.TRANSCRIPTION_JOB_STATUS_UPDATED,
            job.getSignature(),
            TranscriptJob.TranscriptJobStatus.CANCELLED
        );
    }

    /**
     * Cancels the linked export (transcoding) job, if any, by deleting the export job
     * looked up by its id.
     */
    private void cancelLinkedExportJob(TranscriptJob transcriptJob, AuditSession auditSession) {
        // A job with no export id, or whose export no longer exists, has nothing to cancel. A
        // LockException from the deletion is logged, and cancelling the transcript job continues.
        Long exportJobId = transcriptJob.getExportJobId();
        if (exportJobId == null) {
            return;
        }
        ExportJob exportJob = getFromDatabase.exportJobForId(exportJobId);
        if (exportJob != null) {
            try {
                logic.exportLogic().deleteExportJob(exportJob, auditSession != null ? auditSession : AuditSession.SYSTEM);
            } catch (LockException e) {
                LOG.error(e, "Failed to cancel export job %s while cancelling transcript job %s", exportJob.getId(), transcriptJob.getId());
            }
        }
    }
}
