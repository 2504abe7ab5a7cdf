/*
 * Moves a transcript job from the transcoded-audio stage into automated transcription.
 * handleTranscodedAudio loads the export job, vets it with checkForErrors, then passes it to
 * exportedFileProcessor with two callbacks: one that checks preconditions and generates the
 * transcript from the file, and one that fails the job on an IOException. Every failure path goes
 * through failJob, which updates the job and hands it to failureHandler. failureHandler starts as
 * a no-op, so setPostFailureHandler must be called before handling jobs if failures are to be
 * acted on.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.function.TriConsumer;

class PostTranscodeHelper {
    private static final Log LOG = Log.makeLog();
    private final GetFromDatabase getFromDatabase;
    private final boolean debug;

    private final TranscriptionGenerationManager transcriptionGenerationManager;
    /**
     * Receives the export job, a success callback taking the local file and a failure callback
     * taking the IOException; defaultPostTranscodeFileProcessing fits this shape once a Logic is
     * bound.
     */
    private final TriConsumer<ExportJob, Consumer<File>, Consumer<IOException>> exportedFileProcessor;

    /**
     * Not final, so it can be swapped by setPostFailureHandler; the no-op default means failed
     * jobs are only changed in memory.
     */
    private Consumer<TranscriptJob> failureHandler;

    PostTranscodeHelper(
        GetFromDatabase getFromDatabase,
        TriConsumer<ExportJob, Consumer<File>, Consumer<IOException>> exportedFileProcessor,
        TranscriptionGenerationManager transcriptionGenerationManager,
        boolean debug
    ) {
        this.getFromDatabase = getFromDatabase;
        this.debug = debug;
        this.exportedFileProcessor = exportedFileProcessor;
        this.failureHandler = (job) -> {};
        this.transcriptionGenerationManager = transcriptionGenerationManager;
    }

    void setPostFailureHandler(Consumer<TranscriptJob> handler) {
        this.failureHandler = handler;
    }

    /**
     * Bound to a Logic instance, this matches the exportedFileProcessor shape: it hands
     * processFile a locked local copy of the export output, or hands handleFailure the
     * IOException.
     */
    static void defaultPostTranscodeFileProcessing(
        Logic logic,
        ExportJob exportJob,
        Consumer<File> processFile,
        Consumer<IOException> handleFailure
    ) {
        // Try-with-resources keeps the temp access open until processFile returns. An IOException
        // from getting the locked file or from inside the block goes to handleFailure instead of
        // propagating.
        try (FileStoreTempAccess resource = logic.getLockedExportOutputFile(exportJob).getTempAccess()) {
            // Don't allow the file to unlock until the function completes
            File lockedFile = resource.getLocalFile();
            processFile.accept(lockedFile);
        } catch (IOException e) {
            handleFailure.accept(e);
        }
    }

    void handleTranscodedAudio(TranscriptJob transcriptJob) {
        LOG.info("Progressing to automated transcription stage");
        ExportJob exportTask = getFromDatabase.exportJobForId(transcriptJob.getExportJobId());
        // checkForErrors returns an empty string when all checks pass, so any non-empty text means
        // failure.
        String errorMessage = checkForErrors(transcriptJob.getId(), exportTask);
        if (StringUtil.isNotEmpty(errorMessage)) {
            // Problems with the export job itself are marked FAILED_GENERATING, while file
            // retrieval and precondition failures later use FAILED_POST_PROCESSING.
            failJob(transcriptJob, TranscriptJob.TranscriptJobStatus.FAILED_GENERATING, errorMessage);
            return;
        }

        debugLog("Retrieved the export task and progressing %s", transcriptJob.getId());

        // At this point, the file that will be used is available in the filespace via ExportTask.

        exportedFileProcessor.accept(
            exportTask,
            (retrieved) -> processTranscodedAudioForJob(transcriptJob, retrieved),
            (io) -> {
                LOG.error(io, "Failure getting transcoded audio from filespace");
                failJob(transcriptJob, TranscriptJob.TranscriptJobStatus.FAILED_POST_PROCESSING, "Error retrieving transcoded file");
            }
        );
    }

    /**
     * Runs inside the processor's success callback, so with the default processor the export file
     * stays locked while the transcript is generated.
     */
    private void processTranscodedAudioForJob(TranscriptJob transcriptJob, File retrieved) {
        debugLog("Task will use audio file %s", retrieved.getPath());

        List<VideoFile> videoFiles = getFromDatabase.getVideoFilesFor(transcriptJob);
        // Preconditions are checked against video files freshly loaded for the job, right before
        // generation.
        boolean valid = transcriptionGenerationManager.checkJobPreconditionsValid(transcriptJob, videoFiles, null);
        if (!valid) {
            failJob(transcriptJob, TranscriptJob.TranscriptJobStatus.FAILED_POST_PROCESSING, "Preconditions not met for processing");
            return;
        }

        // The retrieved audio file is passed as the last argument, and the transcript is produced
        // from it.
        transcriptionGenerationManager.executeJobAndSaveTranscript(transcriptJob, videoFiles, null, retrieved);
    }

    private void failJob(
        TranscriptJob transcriptJob,
        TranscriptJob.TranscriptJobStatus newStatus,
        String errorMessage
    ) {
        LOG.error("Transcription job failed, %s due to '%s'", newStatus, errorMessage);
        transcriptJob.setStatus(newStatus);
        transcriptJob.setErrorMessage(errorMessage);
        // The completion time is stamped on failure too, so a failed job still records when it
        // ended.
        transcriptJob.setCompletedAt(DateUtil.getInstant());
        // The handler gets the job after status, message and time are set, so it can save or
        // report it as is.
        failureHandler.accept(transcriptJob);
    }

    /**
     * Checks run in order and return the first message found; for example, a missing export job
     * stops the checks before its state is read. Despite its name, the transcriptJob parameter is
     * the job id used in the messages.
     */
    private static String checkForErrors(
        long transcriptJob,
        ExportJob exportTask
    ) {
        if (exportTask == null) {
            return "Failed to get export task, failing %s".formatted(transcriptJob);
        }

        // Any state other than SUCCEEDED, including in-progress ones, blocks the job.
        if (!exportTask.getState().equals(ExportJob.ExportJobState.SUCCEEDED)) {
            return "Trying to progress from TRANSCODED for %s, but the  export is incomplete (%s)".formatted(transcriptJob, exportTask.getState());
        }

        if (exportTask.getFileSpace().isDeleted()) {
            return "Trying to progress from TRANSCODED for %s, but the export job wrote to a deleted filespace".formatted(transcriptJob);
        }

        if (CollectionUtil.isEmpty(exportTask.getExportFiles())) {
            return "Trying to progress from TRANSCODED for %s, but the export job has no files".formatted(transcriptJob);
        }

        // An empty string is the no-error result that handleTranscodedAudio tests for.
        return "";
    }

    /**
     * Info-level messages are logged only when the debug flag was set at construction.
     */
    private void debugLog(String msg, Object... params) {
        if (debug) {
            LOG.info(msg, params);
        }
    }
}
