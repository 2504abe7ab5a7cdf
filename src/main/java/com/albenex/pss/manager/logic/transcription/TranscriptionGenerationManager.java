/*
 * Runs each transcript job through generation and post-processing on the core instance, and turns
 * a finished transcript into per-video and per-clip segment lists. Each entry point first claims
 * the job id in an in-memory set so one instance never runs the same job twice at once. It then
 * re-reads the job and moves its status through a guarded database transition, so a stale or
 * competing task gets an empty result and stops. Generation sends the audio to the remote
 * transcription service and saves the raw JSON to a file. Post-processing later reads that file
 * back, splits segments by each video's time window and stores them under a lock. The status
 * consumer is told of the claimed job and of every final outcome.
 */
package com.albenex.pss.manager.logic.transcription;

import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.FAILED;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.FAILED_BAD_AUTH;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.FAILED_GENERATING;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.FAILED_MISSING_CONFIG;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.FAILED_POST_PROCESSING;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.GENERATED;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.GENERATING;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.POST_PROCESSING;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.TRANSCODED;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.AssistedTranscriptionSettings;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus;
import com.albenex.pss.manager.model.transcription.TranscriptJobVideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.manager.transcription.AutomatedTranscriptionService;
import com.albenex.pss.manager.transcription.model.AutomatedTranscription;
import com.albenex.pss.manager.transcription.model.AutomatedTranscriptionResult;
import com.albenex.pss.manager.transcription.model.DeepgramModel;
import com.albenex.pss.manager.transcription.model.json.JsonToResultConvertor;
import com.albenex.pss.manager.transcription.service.DeepgramRequestConfig;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.PersistenceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class TranscriptionGenerationManager extends AbstractTranscriptionManager {

    private final KeyEncryptor decryptor;
    private final TranscriptFileService fileService;
    private final GetFromDatabase databaseReader;
    private final UpdateInDatabase databaseWriter;
    /**
     * Job ids currently being handled by this instance. A concurrent key set lets two worker
     * threads race on add, and only one of them wins. Entries are always removed in a finally
     * block, so a thrown exception cannot leave an id stuck here.
     */
    private final Set<Long> processingJobs = ConcurrentHashMap.newKeySet();
    /**
     * Statuses from which a fresh generation may start: a transcoded job, or one whose last
     * generation failed. FAILED is not included, so jobs failed for an unknown model are not
     * picked up again by these paths.
     */
    private static final Set<TranscriptJobStatus> GENERATION_READY = Set.of(TRANSCODED,
                                                                            FAILED_GENERATING);
    /**
     * Statuses that resumeFromSavedResult may act on. It also includes GENERATING and GENERATED,
     * so a job left mid-generation can be moved on to post-processing or back to TRANSCODED.
     */
    private static final Set<TranscriptJobStatus> RECOVERABLE_GENERATION = Set.of(TRANSCODED,
                                                                                  FAILED_GENERATING,
                                                                                  GENERATING,
                                                                                  GENERATED);
    /**
     * Receives the job after a status change, once when generation starts and once with the final
     * outcome. It is not final because setStatusUpdater can replace it after construction.
     */
    private Consumer<TranscriptJob> updateHandler;

    public TranscriptionGenerationManager(Logic logic, Consumer<TranscriptJob> updateHandler,
                                          TranscriptFileService fileService) {
        this(logic, updateHandler, fileService, new GetFromDatabase(logic),
             new UpdateInDatabase(logic));
    }

    /**
     * Takes the database reader and writer as arguments so they can be supplied directly. The
     * public constructor builds both from the same Logic.
     */
    TranscriptionGenerationManager(Logic logic, Consumer<TranscriptJob> updateHandler,
                                   TranscriptFileService fileService, GetFromDatabase databaseReader,
                                   UpdateInDatabase databaseWriter) {
        super(logic);
        this.decryptor = logic.certificateLogic().getEncryptor();
        this.updateHandler = updateHandler;
        this.fileService = fileService;
        this.databaseReader = databaseReader;
        this.databaseWriter = databaseWriter;
    }

    void setStatusUpdater(Consumer<TranscriptJob> updateTranscriptionStatus) {
        this.updateHandler = updateTranscriptionStatus;
    }

    /**
     * Order matters here. The core check comes first, so no id is added to processingJobs when the
     * instance is not core. Next the id is claimed locally and the job is re-read. The claim to
     * GENERATING happens in the database, and only then is the updater told. A transcript file
     * that already validates skips the remote call. The finally block frees the id before it
     * reports the outcome.
     */
    @Override
    public void executeJobAndSaveTranscript(TranscriptJob job, List<VideoFile> videos,
                                            IncidentVideoClip clip, File audioFile) {
        requireCore();
        if (!claimLocalProcessing(job)) {
            return;
        }
        Optional<TranscriptJob> outcome = Optional.empty();
        try {
            TranscriptJob current = currentJobFor(job);
            if (current == null) {
                return;
            }
            // Only a job in TRANSCODED or FAILED_GENERATING is moved to GENERATING; the method
            // stops on an empty result. Every later finishGeneration call expects GENERATING,
            // which ties the outcome to this claim.
            Optional<TranscriptJob> claimed = databaseWriter.transitionGenerationJob(current,
                                                        GENERATION_READY,
                                                        GENERATING, null);
            if (claimed.isEmpty()) {
                return;
            }
            TranscriptJob active = claimed.get();
            updateHandler.accept(active);
            // A saved file from an earlier attempt is reused if it parses and validates, which
            // avoids calling the service again.
            if (active.getTranscriptFile() != null) {
                try {
                    fileService.readValidatedTranscription(active.getTranscriptFile());
                    outcome = finishGeneration(active, POST_PROCESSING, null);
                    return;
                } catch (InvalidTranscriptFileException
                         | FileNotFoundException
                         | NoSuchFileException e) {
                    // Remove the unusable local file before generating again, and fail the job
                    // if it cannot be removed.
                    LOG.warn("Discarding incomplete transcript file for job %s: %s",
                             active.getId(), e.getMessage());
                    try {
                        fileService.discardTranscriptFile(active);
                    } catch (TranscriptFileCleanupException cleanup) {
                        LOG.error(cleanup,
                                  "Unable to discard saved transcript for job %s", active.getId());
                        outcome = finishGeneration(active, FAILED_GENERATING, cleanup.getMessage());
                        return;
                    }
                } catch (IOException e) {
                    LOG.error(e, "Unable to read saved transcript for job %s", active.getId());
                    outcome = finishGeneration(active, FAILED_GENERATING, e.getMessage());
                    return;
                }
            }
            // A missing URL, API key or model name fails the job as FAILED_MISSING_CONFIG. That
            // status is not in GENERATION_READY, so this method will not retry it.
            if (!settingsPopulated(logic.getSettings().getAssistedTranscriptionSettings())) {
                LOG.error("Failing job %s -> error in transcription settings", active.getId());
                outcome = finishGeneration(active, FAILED_MISSING_CONFIG,
                                           "Error in transcription settings");
                return;
            }

            outcome = generateTranscriptForJobWithAudioFile(active, audioFile);
            return;
        } finally {
            // The id is removed before the outcome is published, so a handler that queues the next
            // step for this job can claim it again. An empty outcome (no transition applied) is
            // not reported.
            processingJobs.remove(job.getId());
            outcome.ifPresent(updateHandler);
        }
    }

    /**
     * This only reflects threads in this instance. A job running on another instance returns
     * false.
     */
    public boolean isProcessing(Long jobId) {
        return processingJobs.contains(jobId);
    }

    /**
     * Returns false for a duplicate task. The caller then returns at once, and the finally block
     * that frees the id is never reached for that duplicate. An unsaved job with a null id throws
     * NullPointerException before anything is added.
     */
    private boolean claimLocalProcessing(TranscriptJob job) {
        Objects.requireNonNull(job.getId(), "Transcript job must be persisted before processing");
        if (processingJobs.add(job.getId())) {
            return true;
        }
        LOG.info("Transcript job %s is already being processed; ignoring duplicate task",
                 job.getId());
        return false;
    }

    /**
     * Throws IllegalStateException on any instance that is not the database core, before any state
     * is touched.
     */
    private void requireCore() {
        if (!logic.gridLogic().isDbCore()) {
            throw new IllegalStateException(
                    "Transcript generation can only execute on the core instance");
        }
    }

    /**
     * Returns null when the job was deleted or its export job id has changed since the task was
     * queued. Objects.equals treats two null export ids as a match.
     */
    private TranscriptJob currentJobFor(TranscriptJob source) {
        TranscriptJob current = databaseReader.jobForId(source.getId());
        if (current == null
            || !Objects.equals(current.getExportJobId(), source.getExportJobId())) {
            LOG.info("Ignoring generation task for deleted or superseded transcript job %s, export %s",
                     source.getId(), source.getExportJobId());
            return null;
        }
        return current;
    }

    /**
     * Returns true when the job needs no further action from the caller. That covers already
     * handled, not found, being processed here, or a status that is not recoverable. It returns
     * false only for a job ready to generate that has no saved file, so the caller should run full
     * generation.
     */
    boolean resumeFromSavedResult(TranscriptJob source) {
        requireCore();
        if (!claimLocalProcessing(source)) {
            return true;
        }
        Optional<TranscriptJob> outcome = Optional.empty();
        try {
            TranscriptJob current = currentJobFor(source);
            if (current == null || !RECOVERABLE_GENERATION.contains(current.getStatus())) {
                return true;
            }
            // Example: FAILED_GENERATING with no file returns false. GENERATING with no file keeps
            // the default target TRANSCODED, so it is reset for regeneration.
            if (current.getTranscriptFile() == null && GENERATION_READY.contains(current.getStatus())) {
                return false;
            }
            // TRANSCODED is the fallback for a job with no file, or whose invalid file was
            // removed. A file that validates moves the job to POST_PROCESSING. Failure to remove
            // or read the file sets FAILED_GENERATING with the error text.
            TranscriptJobStatus target = TRANSCODED;
            String error = null;
            if (current.getTranscriptFile() != null) {
                try {
                    fileService.readValidatedTranscription(current.getTranscriptFile());
                    target = POST_PROCESSING;
                } catch (InvalidTranscriptFileException | FileNotFoundException | NoSuchFileException e) {
                    LOG.warn("Discarding incomplete transcript file for job %s: %s",
                             current.getId(), e.getMessage());
                    try {
                        fileService.discardTranscriptFile(current);
                    } catch (TranscriptFileCleanupException cleanup) {
                        LOG.error(cleanup,
                                  "Unable to discard saved transcript for job %s",
                                  current.getId());
                        target = FAILED_GENERATING;
                        error = cleanup.getMessage();
                    }
                } catch (IOException e) {
                    LOG.error(e, "Unable to recover saved transcript for job %s", current.getId());
                    target = FAILED_GENERATING;
                    error = e.getMessage();
                }
            }
            // The guard here is the whole recoverable set rather than one status, because the job
            // may be in any of the four statuses.
            outcome = databaseWriter.transitionGenerationJob(current, RECOVERABLE_GENERATION,
                                                             target, error);
            return true;
        } finally {
            processingJobs.remove(source.getId());
            outcome.ifPresent(updateHandler);
        }
    }

    /**
     * Every generation result is applied only from GENERATING. If the job was moved elsewhere
     * meanwhile, the result is dropped and an empty Optional comes back.
     */
    private Optional<TranscriptJob> finishGeneration(TranscriptJob job, TranscriptJobStatus status,
                                                     String error) {
        return databaseWriter.transitionGenerationJob(job, Set.of(GENERATING), status, error);
    }

    private Optional<TranscriptJob> generateTranscriptForJobWithAudioFile(TranscriptJob job,
                                                                          File audioFile) {
        // An unknown model name sets FAILED, not FAILED_GENERATING, so executeJobAndSaveTranscript
        // will not claim the job again.
        String modelName = logic.getSettings().getAssistedTranscriptionSettings().modelSelection;
        Optional<DeepgramModel> model = TranscriptionModels.from(logic).getModelFor(modelName);
        if (model.isEmpty()) {
            return finishGeneration(job, FAILED, "Unrecognized model: " + modelName);
        }

        AutomatedTranscriptionResult result;
        result = generateTranscript(job, model.get(),
                                    getRequestConfig(job, model.get()), audioFile);
        return handleResult(job, result);
    }

    /**
     * A successful result that carries no transcription falls through to the failure branch as
     * FAILED_GENERATING. Any other failure is mapped to FAILED_BAD_AUTH when the result reports an
     * auth error, and to FAILED_GENERATING otherwise, with the error text or null.
     */
    Optional<TranscriptJob> handleResult(TranscriptJob job, AutomatedTranscriptionResult result) {
        if (result.success() && !result.transcription().isEmpty()) {
            try {
                // The raw JSON is written before the status changes, so a job that reaches
                // POST_PROCESSING always has a file written by this call.
                fileService.createAndPopulateTranscriptFile(job,
                                                            result.transcription().get().rawJson());
                Optional<TranscriptJob> outcome = finishGeneration(job, POST_PROCESSING, null);
                // If the job left GENERATING while the file was written, the status is not changed
                // and the new file is discarded.
                if (outcome.isEmpty()) {
                    fileService.discardRejectedGenerationFile(job);
                }
                return outcome;
            } catch (TranscriptFileCreationException | TranscriptFileCleanupException e) {
                LOG.error(e, "Failed to create and populate transcript file for job %s",
                          job.getId());
                return finishGeneration(job, FAILED_GENERATING, e.getMessage());
            } catch (TranscriptJobProcessingAbandonedException e) {
                LOG.info("Discarding result for abandoned transcript job %s", job.getId());
                return Optional.empty();
            }
        }

        return finishGeneration(job, result.hasAuthError() ? FAILED_BAD_AUTH : FAILED_GENERATING,
                                result.error().orElse(null));
    }

    /**
     * Accepts POST_PROCESSING or FAILED_POST_PROCESSING, so a failed post-processing run can be
     * retried by calling this again. The transition back to POST_PROCESSING acts as the claim.
     * Only after it succeeds is the file read, the segments split and the transcripts published
     * inside completePostProcessing.
     */
    void postProcess(TranscriptJob job) {
        requireCore();
        if (!claimLocalProcessing(job)) {
            return;
        }
        Optional<TranscriptJob> outcome = Optional.empty();
        try {
            TranscriptJob current = currentJobFor(job);
            if (current == null || (current.getStatus() != POST_PROCESSING
                                    && current.getStatus() != FAILED_POST_PROCESSING)) {
                return;
            }
            Optional<TranscriptJob> claimed = databaseWriter.transitionGenerationJob(
                    current, Set.of(POST_PROCESSING, FAILED_POST_PROCESSING),
                    POST_PROCESSING, null);
            if (claimed.isEmpty()) {
                return;
            }
            TranscriptJob active = claimed.get();
            try {
                // A job with no file is sent into the same catch as an invalid file. That discards
                // any record of the file and returns the job to FAILED_GENERATING for
                // regeneration.
                if (active.getTranscriptFile() == null) {
                    throw new InvalidTranscriptFileException(
                            "No saved transcript file for job " + active.getId());
                }
                List<TranscriptSegment> segments = extractSegments(
                        fileService.readValidatedTranscription(active.getTranscriptFile()));
                // The clip is looked up before the locked callback. The publishTranscripts lambda
                // captures it together with the parsed segments.
                IncidentVideoClip clip = databaseReader.getIncidentVideoClipFor(active);
                outcome = databaseWriter.completePostProcessing(active,
                        (locked, ctxt) -> publishTranscripts(locked, clip, segments, ctxt));
            } catch (InvalidTranscriptFileException | FileNotFoundException
                     | NoSuchFileException e) {
                LOG.error(e, "Saved transcript is incomplete for job %s", active.getId());
                // Removing the bad file and then setting FAILED_GENERATING lets the generation
                // path produce a new one. If removal fails, the job stays in
                // FAILED_POST_PROCESSING, since a regeneration would find the same file.
                try {
                    fileService.discardTranscriptFile(active);
                    outcome = databaseWriter.transitionGenerationJob(
                            active, Set.of(POST_PROCESSING), FAILED_GENERATING, e.getMessage());
                } catch (TranscriptFileCleanupException cleanup) {
                    LOG.error(cleanup,
                              "Unable to discard saved transcript for job %s", active.getId());
                    outcome = databaseWriter.transitionGenerationJob(
                            active, Set.of(POST_PROCESSING), FAILED_POST_PROCESSING,
                            cleanup.getMessage());
                }
            } catch (IOException | PersistenceException | IllegalStateException
                     | IllegalArgumentException e) {
                LOG.error(e, "Post-processing failed for transcript job %s", active.getId());
                outcome = databaseWriter.transitionGenerationJob(
                        active, Set.of(POST_PROCESSING), FAILED_POST_PROCESSING, e.getMessage());
            }
        } finally {
            processingJobs.remove(job.getId());
            outcome.ifPresent(updateHandler);
        }
    }

    // Gets TranscriptSegments specific to the given MediaType. For example;
    //
    // if media is a multi-video clip, will return the complete transcript for the clip
    // if media is a video file not part of a clip, will return just the part corresponding to the
    //   video,
    // if media is a video file part of a clip, will return just corresponding part of the clip
    //   transcript.
    List<TranscriptSegment> getSavedSegments(long mediaId, TranscriptJob transcriptJob,
                                             GetFromDatabase getFromDatabase) {
        // The whole transcript is parsed from the file on each call. A job with no file, or with a
        // file that cannot be read, yields an empty list and so an empty result.
        List<TranscriptSegment> allSegments = extractSegments(transcriptionFromFile(transcriptJob));

        if (Objects.equals(mediaId, transcriptJob.getOriginalClipId())) {
            // Mediatype is a multi-video clip, so return entire transcript
            return allSegments;
        }

        int index = 0;
        // The index counts position in the job's video list, and VideoTimes.forVideo uses it to
        // find that video's start offset. It must increase for every entry, including entries that
        // do not match.
        for (TranscriptJobVideoFile transcriptJobVideoFile : transcriptJob.getVideoFiles()) {
            if (Objects.equals(transcriptJobVideoFile.getVideoFileId(), mediaId)) {
                // Mediatype is a video file, so return just that part of the transcript
                return filterSegmentsForTimeWindow(
                        allSegments,
                        VideoTimes.forVideo(transcriptJob, index, transcriptJobVideoFile));
            }
            index++;
        }

        // Check if provided MediaType is a clip containing the original video of the job
        IncidentVideoClip clip = getFromDatabase.getIncidentVideoClipFor(mediaId);
        if (clip != null) {
            List<Long> clipIds = clip.getVideoFiles().stream()
                                     .map(SerializableReplicatableHibernateEntity::getId)
                                     .toList();
            try {
                VideoTimes times = VideoTimes.forVideos(transcriptJob, clipIds);
                return filterSegmentsForTimeWindow(allSegments, times);
            } catch (IllegalArgumentException ignored) {
                // Fall through to the warning below; the clip does not contain the job video.
            }
        }

        LOG.warn("Unable to match the transcript segments in %s to media %s",
                 transcriptJob.getId(), mediaId);
        return Collections.emptyList();
    }

    /**
     * Never throws. A missing file, empty metadata or any exception while reading or converting
     * all give AutomatedTranscription.empty(), and errors are only logged.
     */
    AutomatedTranscription transcriptionFromFile(TranscriptJob job) {
        TranscriptFile file = job.getTranscriptFile();
        if (file == null) {
            LOG.warn("Transcript job %s has no associated transcript file, cannot read transcript segments",
                     job.getSignature());
            return AutomatedTranscription.empty();
        }

        try {
            String metadata = fileService.readMetadata(file);
            return StringUtil.isEmpty(metadata) ? AutomatedTranscription.empty()
                           : new JsonToResultConvertor(false).convertResponse(metadata);
        } catch (Exception e) {
            LOG.error(e, "Error reading transcript file %s", file.getId());
            return AutomatedTranscription.empty();
        }
    }

    /**
     * All three values must be non-empty. The API key is checked here in its stored form and is
     * only decrypted later, in doTranscription.
     */
    private boolean settingsPopulated(AssistedTranscriptionSettings settings) {
        return StringUtil.isNotEmpty(settings.deepgramUrl)
               && StringUtil.isNotEmpty(settings.apiKey)
               && StringUtil.isNotEmpty(settings.modelSelection);
    }

    /**
     * The job id is sent as extra metadata with the request, and the language comes from the init
     * settings rather than the assisted transcription settings.
     */
    private DeepgramRequestConfig getRequestConfig(TranscriptJob job, DeepgramModel model) {
        return DeepgramRequestConfig.newRequest(model)
                                    .withLanguage(
                                            logic.getInitSettings().getTranscriptionSettings()
                                                 .getSpecifiedLanguage())
                                    .includeFillerWords()
                                    .withProfanity()
                                    .withOneTranscriptForAllAudioChannels()
                                    .withExtraMetadata("multichannel_value", "false")
                                    .withExtraMetadata("jobId", job.getId().toString());
    }

    private AutomatedTranscriptionResult generateTranscript(TranscriptJob job,
                                                            DeepgramModel model,
                                                            DeepgramRequestConfig requestConfig,
                                                            File override) {
        AssistedTranscriptionSettings settings =
                logic.getSettings().getAssistedTranscriptionSettings();
        return doTranscription(job, requestConfig, settings, model, override);
    }

    /**
     * Every failure is returned as a failed result instead of being thrown. API key decryption
     * errors are not logged, while any other exception is. A null response from the service
     * becomes a failure with the text "Unknown - no response". A fresh service object is built
     * with the key decrypted on each call.
     */
    private AutomatedTranscriptionResult doTranscription(TranscriptJob job,
                                                         DeepgramRequestConfig requestConfig,
                                                         AssistedTranscriptionSettings settings,
                                                         DeepgramModel model, File override) {
        try {
            String apiKey = decryptor.decrypt(settings.apiKey);
            AutomatedTranscriptionService service =
                    new AutomatedTranscriptionService(settings.deepgramUrl, apiKey,
                                                      model, debug);
            Optional<AutomatedTranscriptionResult> downstreamResult =
                    Optional.ofNullable(service.doTranscribe(requestConfig, override));
            return processServiceResult(job,
                                        downstreamResult.orElse(AutomatedTranscriptionResult.failed(
                                                "Unknown - no response")));
        } catch (ScrambleKeyMissingException | KeyInvalidException | DecryptionFailureException e) {
            return AutomatedTranscriptionResult.failed("Api Key decryption error; " + e);
        } catch (Exception e) {
            LOG.error(e, "Error during transcription for job %s", job.getId());
            return AutomatedTranscriptionResult.failed("Error during transcription; " + e);
        }
    }

    /**
     * Only logs a failure and returns the same result unchanged.
     */
    private static AutomatedTranscriptionResult processServiceResult(
            TranscriptJob job, AutomatedTranscriptionResult result) {
        if (!result.success()) {
            LOG.info("%s Failure during deepgram call for transcription: %s", job.getId(),
                     result.error());
        }
        return result;
    }

    /**
     * Saves one transcript per job video, each limited to that video's window and rebased to start
     * at zero, with a null audit session. The combined clip transcript is built and saved only
     * after all the per-video saves.
     */
    void splitAndSaveTranscriptsForMultipleVideosToDb(
            TranscriptJob job,
            IncidentVideoClip clip,
            List<TranscriptSegment> segments) {

        int index = 0;
        for (TranscriptJobVideoFile video : job.getVideoFiles()) {
            List<TranscriptSegment> videoSegments = filterSegmentsForTimeWindow(
                    segments, VideoTimes.forVideo(job, index++, video));
            saveTranscriptToDb(logic, buildTranscript(job, video.getVideoFileId(), null),
                               videoSegments);
        }

        if (clip != null) {
            combineAndSaveNewTranscriptFromMultipleTranscriptsToDb(
                    job, clip, getTranscriptAndSegmentsForClip(job, clip), null);
        }
    }

    List<TranscriptionsLogic.TranscriptAndSegments> getTranscriptAndSegmentsForClip(
            TranscriptJob job,
            IncidentVideoClip clip) {
        return logic.transcriptionsLogic()
                    .getTranscriptAndSegmentsForClipVideos(job, clip, job.getAudioStreamIndex());
    }

    /**
     * Does the same split as splitAndSaveTranscriptsForMultipleVideosToDb, but persists through
     * the given context under the SYSTEM audit session. postProcess runs it as the callback inside
     * completePostProcessing.
     */
    void publishTranscripts(TranscriptJob job, IncidentVideoClip clip,
                            List<TranscriptSegment> segments,
                            PssHibernateThreadContext ctxt) {
        int index = 0;
        for (TranscriptJobVideoFile video : job.getVideoFiles()) {
            List<TranscriptSegment> videoSegments = filterSegmentsForTimeWindow(
                    segments, VideoTimes.forVideo(job, index++, video));
            persistTranscript(
                    ctxt, buildTranscript(job, video.getVideoFileId(), null),
                    videoSegments, AuditSession.SYSTEM);
        }

        if (clip != null) {
            List<TranscriptSegment> joinedSegments = combineSegments(
                    job, getTranscriptAndSegmentsForClip(job, clip));
            persistTranscript(ctxt, buildTranscript(job, null, clip),
                              joinedSegments, AuditSession.SYSTEM);
        }
    }

    void combineAndSaveNewTranscriptFromMultipleTranscriptsToDb(
            TranscriptJob job,
            IncidentVideoClip clip,
            List<TranscriptionsLogic.TranscriptAndSegments> transcripts,
            AuditSession auditSession) {
        saveTranscriptToDb(logic, buildTranscript(job, null, clip),
                           combineSegments(job, transcripts), auditSession);
    }

    /**
     * Shifts each per-video transcript back onto the clip's timeline. Offsets build up from the
     * first matched video's index, not from index 0. Example: durations 10, 20, 30 and a first
     * match at index 1 give offsets {1: 0, 2: 20}, so a segment at 5 in index 2 becomes 25. An
     * empty list gives an empty result.
     */
    private static List<TranscriptSegment> combineSegments(
            TranscriptJob job, List<TranscriptionsLogic.TranscriptAndSegments> transcripts) {
        int firstMatchedIndex = transcripts.isEmpty()
                ? 0 : transcripts.getFirst().jobVideoFileIndex();

        // Start with offset being for the first matched video instead of assuming it is the first
        // video in the job's video list
        Map<Integer, Double> offsetsByJobVideoFileIndex = new HashMap<>();
        double offset = 0;
        for (int i = firstMatchedIndex; i < job.getVideoFiles().size(); i++) {
            offsetsByJobVideoFileIndex.put(i, offset);
            offset += job.getVideoFiles().get(i).getDuration();
        }

        return transcripts.stream()
                          .flatMap(ts -> {
                              Double off = offsetsByJobVideoFileIndex.get(ts.jobVideoFileIndex());
                              return ts.segments().stream()
                                       .map(segment -> copySegmentApplyingOffsets(segment, off));
                          })
                          .toList();
    }

    /**
     * A half-open window on the job's combined timeline, in the same units as the video durations.
     */
    record VideoTimes(double start, double end) {

        static VideoTimes forVideo(TranscriptJob job, int indexInJob, TranscriptJobVideoFile video) {
            double videoStart = job.calculateOffsetForVideoWithIndex(indexInJob);
            double videoEnd = videoStart + video.getDuration();
            return new VideoTimes(videoStart, videoEnd);
        }

        /**
         * Returns the smallest start and largest end over the job videos whose ids are in
         * mediaIds. The window also covers any unmatched video that lies between them. It throws
         * IllegalArgumentException when no video matches, which getSavedSegments treats as no
         * match.
         */
        static VideoTimes forVideos(TranscriptJob job, List<Long> mediaIds) {
            double start = Double.MAX_VALUE;
            double end = Double.MIN_VALUE;

            int index = 0;
            for (TranscriptJobVideoFile video : job.getVideoFiles()) {
                if (mediaIds.contains(video.getVideoFileId())) {
                    VideoTimes times = VideoTimes.forVideo(job, index, video);
                    start = Math.min(start, times.start());
                    end = Math.max(end, times.end());
                }
                index++;
            }

            // start keeps its MAX_VALUE starting value only when the loop found no match.
            if (start == Double.MAX_VALUE) {
                throw new IllegalArgumentException("No matching videos found");
            }

            return new VideoTimes(start, end);
        }
    }

    /**
     * A segment belongs to a window by its start offset alone. The start is inclusive and the end
     * exclusive, so a segment starting exactly at a video boundary goes to the next video. A
     * segment that crosses the end is kept, and its end offset goes past the video's length.
     * Example: window 10–30 turns a segment 12–15 into 2–5.
     */
    List<TranscriptSegment> filterSegmentsForTimeWindow(
            List<TranscriptSegment> segments, VideoTimes times) {
        return segments.stream()
                       .filter(
                               segment -> segment.getStartOffset() >= times.start()
                                          && segment.getStartOffset() < times.end())
                       .map(segment -> copySegmentWithNewOffsets(segment, times.start()))
                       .toList();
    }

    /**
     * Subtracts the window start on the value returned by TranscriptSegment.copy, so the segment
     * passed in keeps its offsets.
     */
    private static TranscriptSegment copySegmentWithNewOffsets(
            TranscriptSegment segment, double videoStart) {
        TranscriptSegment newSegment = TranscriptSegment.copy(segment);
        newSegment.setStartOffset(segment.getStartOffset() - videoStart);
        newSegment.setEndOffset(segment.getEndOffset() - videoStart);
        return newSegment;
    }

    /**
     * The reverse of copySegmentWithNewOffsets. It adds the video's offset on the combined
     * timeline to both ends of a copy.
     */
    private static TranscriptSegment copySegmentApplyingOffsets(TranscriptSegment segment,
                                                                double offset) {
        TranscriptSegment newSegment = TranscriptSegment.copy(segment);
        newSegment.setStartOffset(offset + segment.getStartOffset());
        newSegment.setEndOffset(offset + segment.getEndOffset());
        return newSegment;
    }

    /**
     * Sorts by the map's keys, so the segments come out in time order whatever the order of the
     * map. A null transcription gives an empty list.
     */
    private static List<TranscriptSegment> extractSegments(AutomatedTranscription result) {
        if (result == null) {
            return Collections.emptyList();
        }

        return result.timeToSentences()
                     .entrySet()
                     .stream()
                     .sorted(Map.Entry.comparingByKey())
                     .map(set -> TranscriptSegment.from(set.getKey(), set.getValue()))
                     .toList();
    }

    /**
     * Only writes a debug log. Ids in processingJobs are not cleared here.
     */
    @Override
    public void shutdown() {
        debugLog("Shut down transcript manager");
    }

    /**
     * Logs only when debug is set, so a normal shutdown writes nothing.
     */
    private void debugLog(String msg, Object... args) {
        if (debug) {
            LOG.info(msg, args);
        }
    }
}
