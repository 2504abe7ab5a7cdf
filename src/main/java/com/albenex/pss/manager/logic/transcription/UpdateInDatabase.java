/*
 * Runs each transcription and transcript-job change in its own PssHibernateThreadContext,
 * committing on success and otherwise rolling back or committing a no-op. Job transitions reload
 * the stored job with getLocked and act only if it still exists and still matches what the caller
 * holds, by export job id, transcript file and expected status, so a late task for a superseded
 * export changes nothing and gets an empty Optional. Associations such as the video files are
 * initialised inside the context before it closes and the job is returned.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.database.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.Transcript.TranscriptMediaType;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.manager.webserver.api.dto.TranscriptionUpdateAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Owns transactions for transcription updates, transcript-job lifecycle
 * changes, and generation-result persistence.
 */
public class UpdateInDatabase {

    private static final Log LOG = Log.makeLog();
    private final Logic logic;

    public UpdateInDatabase(Logic logic) {
        this.logic = logic;
    }

    /**
     * Uses the outer context and rolls back when the transcript is missing or anything is thrown,
     * including the version-mismatch exception, which is rethrown; the updater's segment edits are
     * committed only when it returns true.
     */
    boolean updateTranscription(TranscriptionUpdateAdto updateAdto, PssVisit visit, AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            try {
                boolean updated = TranscriptionsUpdater.updateTranscription(
                        TranscriptionsUpdater.getDependencies(ctxt), logic.auditLogic(), updateAdto, visit,
                        auditSession);
                if (!updated) {
                    LOG.error("Failed to update transcript for %s", updateAdto.id);
                    ctxt.rollback();
                    return false;
                }
            } catch (Throwable e) {
                ctxt.rollback();
                throw e;
            }
            ctxt.commit();
            return true;
        }
    }

    /**
     * Saves a new job, or copies its status fields onto the stored job.
     */
    void saveJob(TranscriptJob job) {
        // Only status, error message, export job id and completion time are copied onto the locked
        // stored job; any other field changed on the caller's copy is not written.
        try (final PssHibernateThreadContext ctxt = logic.getContext()) {
            if (job.isTransient()) {
                ctxt.db.transcriptJobs.save(job);
            } else {
                final TranscriptJob current = ctxt.db.transcriptJobs.getLocked(job.getId());
                if (current == null) {
                    ctxt.commit();
                    throw new IllegalStateException("Transcript job " + job.getId() + " no longer exists");
                }
                current.setStatus(job.getStatus());
                current.setErrorMessage(job.getErrorMessage());
                current.setExportJobId(job.getExportJobId());
                current.setCompletedAt(job.getCompletedAt());
                ctxt.db.transcriptJobs.update(current);
            }
            ctxt.commit();
        }
    }

    /**
     * statusChanged is false when the stored job already had the requested status.
     */
    record JobStatusUpdate(TranscriptJob job, boolean statusChanged) {
    }

    /**
     * Moves a generation job to status only if the locked stored job matches source and is in one
     * of expectedStatuses; otherwise the no-op transaction is committed and an empty Optional
     * returned. Entering GENERATING clears completedAt, so a restarted run carries no earlier
     * finish time. The error message is always overwritten, so passing null clears it.
     */
    Optional<TranscriptJob> transitionGenerationJob(
            TranscriptJob source,
            Set<TranscriptJobStatus> expectedStatuses,
            TranscriptJobStatus status,
            String errorMessage) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            final TranscriptJob current = ctxt.db.transcriptJobs.getLocked(source.getId());
            if (!matchesGenerationJob(current, source, expectedStatuses)) {
                ctxt.commit();
                return Optional.empty();
            }
            current.setStatus(status);
            current.setErrorMessage(errorMessage);
            if (status == TranscriptJobStatus.GENERATING) {
                current.setCompletedAt(null);
            }
            ctxt.db.transcriptJobs.update(current);
            ctxt.initialise(current.getVideoFiles());
            ctxt.initialise(current.getTranscriptFile());
            ctxt.commit();
            return Optional.of(current);
        }
    }

    /**
     * Finishes a job in POST_PROCESSING in one outer transaction: transcripts from earlier runs
     * are deleted, publish writes the new result through the same ctxt, and the job becomes
     * SUCCEEDED with a completion time. Any runtime exception or error, including the one raised
     * for an edited or verified transcript, rolls all of it back, so the old transcripts remain
     * after a failed publish.
     */
    Optional<TranscriptJob> completePostProcessing(
            TranscriptJob source,
            BiConsumer<TranscriptJob, PssHibernateThreadContext> publish) {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            try {
                final TranscriptJob current = ctxt.db.transcriptJobs.getLocked(source.getId());
                if (!matchesGenerationJob(current, source, Set.of(TranscriptJobStatus.POST_PROCESSING))) {
                    ctxt.commit();
                    return Optional.empty();
                }

                ctxt.initialise(current.getVideoFiles());
                for (final Transcript transcript : ctxt.db.transcripts.findForJob(current)) {
                    // For clip transcripts only the one for the job's original clip is replaced;
                    // transcripts of other clips linked to the job are left alone.
                    if (transcript.getMediaType() == TranscriptMediaType.CLIP
                            && !Objects.equals(transcript.getMediaId(), current.getOriginalClipId())) {
                        continue;
                    }

                    // A transcript is replaced only if nobody has edited or verified it; its
                    // segments are deleted before the transcript row.
                    if (transcript.getEditedAt() == null && transcript.getVerifiedAt() == null) {
                        ctxt.db.transcriptSegments.deleteAllSegmentsForTranscript(transcript);
                        ctxt.db.transcripts.delete(transcript);
                    } else {
                        throw new IllegalStateException("Cannot replace an edited or verified transcript for unfinished job "
                                + current.getId());
                    }
                }

                publish.accept(current, ctxt);
                current.setStatus(TranscriptJobStatus.SUCCEEDED);
                current.setErrorMessage(null);
                current.setCompletedAt(DateUtil.getInstant());
                ctxt.db.transcriptJobs.update(current);
                ctxt.commit();
                return Optional.of(current);
            } catch (RuntimeException | Error e) {
                ctxt.rollback();
                throw e;
            }
        }
    }

    private static boolean matchesGenerationJob(
            TranscriptJob current,
            TranscriptJob source,
            Set<TranscriptJobStatus> expectedStatuses) {
        // A job counts as current only if it still exists, has an expected status, and has the
        // same export job id and transcript file as source; e.g. a task started for export 42 is
        // ignored once the job has moved to export 43.
        if (current != null && expectedStatuses.contains(current.getStatus())
                && Objects.equals(current.getExportJobId(), source.getExportJobId())
                && Objects.equals(current.getTranscriptFile(), source.getTranscriptFile())) {
            return true;
        }
        LOG.info(
                "Ignoring stale generation task for transcript job %s, export %s; current status is %s",
                source.getId(), source.getExportJobId(),
                current == null ? "deleted" : current.getStatus());
        return false;
    }

    /**
     * Each rejection commits and returns empty: the job is gone, the update comes from an export
     * other than the job's current one, or the transition is not allowed. statusChanged is
     * computed before setStatus overwrites the old value.
     */
    Optional<JobStatusUpdate> updateJobStatusForExport(
            Long jobId, Long exportJobId, TranscriptJobStatus status, String errorMessage) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            final TranscriptJob current = ctxt.db.transcriptJobs.getLocked(jobId);
            if (current == null) {
                LOG.info(
                        "Ignoring status update for deleted transcript job %s (export %s)",
                        jobId, exportJobId);
                ctxt.commit();
                return Optional.empty();
            }
            if (!Objects.equals(current.getExportJobId(), exportJobId)) {
                LOG.info(
                        "Ignoring status update for transcript job %s from export %s; current export is %s",
                        jobId, exportJobId, current.getExportJobId());
                ctxt.commit();
                return Optional.empty();
            }
            if (!canApplyTranscodeStatus(current.getStatus(), status)) {
                LOG.info(
                        "Ignoring transcode update for transcript job %s, export %s: %s to %s",
                        jobId, exportJobId, current.getStatus(), status);
                ctxt.commit();
                return Optional.empty();
            }

            final boolean statusChanged = current.getStatus() != status;
            current.setStatus(status);
            current.setErrorMessage(errorMessage);
            ctxt.db.transcriptJobs.update(current);

            // initialise the video files before the job is returned
            ctxt.initialise(current.getVideoFiles());

            ctxt.commit();
            return Optional.of(new JobStatusUpdate(current, statusChanged));
        }
    }

    /**
     * TRANSCODING is allowed only from QUEUED, and TRANSCODED or FAILED_TRANSCODING only from
     * QUEUED or TRANSCODING; any other requested status is accepted from any state. So TRANSCODING
     * reported twice is ignored the second time, and TRANSCODED after TRANSCODED is rejected.
     */
    private static boolean canApplyTranscodeStatus(
            TranscriptJobStatus current, TranscriptJobStatus requested) {
        return switch (requested) {
            case TRANSCODING -> current == TranscriptJobStatus.QUEUED;
            case TRANSCODED, FAILED_TRANSCODING ->
                current == TranscriptJobStatus.QUEUED || current == TranscriptJobStatus.TRANSCODING;
            default -> true;
        };
    }

    /**
     * Queues a transcode only when the job still points at the caller's export and is CONFIGURED,
     * FAILED or FAILED_TRANSCODING, so a job already queued or transcoding is not queued again.
     * The export job is added in the same transaction before its id is read and copied onto the
     * job, which then becomes QUEUED.
     */
    Optional<TranscriptJob> queueTranscodeJob(TranscriptJob source, ExportJob exportJob) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            final TranscriptJob current = ctxt.db.transcriptJobs.getLocked(source.getId());
            if (current == null) {
                LOG.info("Ignoring transcode queue request for deleted transcript job %s",
                        source.getId());
                ctxt.commit();
                return Optional.empty();
            }

            if (!Objects.equals(current.getExportJobId(), source.getExportJobId())
                    || (current.getStatus() != TranscriptJobStatus.CONFIGURED
                    && current.getStatus() != TranscriptJobStatus.FAILED
                    && current.getStatus() != TranscriptJobStatus.FAILED_TRANSCODING)) {
                LOG.info(
                        "Ignoring transcode queue request for transcript job %s from export %s; current export is %s, status %s",
                        source.getId(), source.getExportJobId(), current.getExportJobId(),
                        current.getStatus());
                ctxt.commit();
                return Optional.empty();
            }

            ctxt.db.exportJobs.add(exportJob);
            current.setExportJobId(exportJob.getId());
            current.setStatus(TranscriptJobStatus.QUEUED);
            ctxt.db.transcriptJobs.update(current);
            ctxt.initialise(current.getVideoFiles());
            ctxt.commit();
            return Optional.of(current);
        }
    }

    /**
     * Writes the caller's transcript as given, in its own transaction.
     */
    void updateTranscription(Transcript transcript) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.transcripts.update(transcript);
            ctxt.commit();
        }
    }

    /**
     * Replaces every stored segment of the transcript: existing ids are deleted, then each new
     * segment is pointed at this transcript and saved, all in one commit; an empty list leaves the
     * transcript with no segments.
     */
    void updateTranscriptionWithNewSegments(Transcript transcript, List<TranscriptSegment> segments) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            final List<Long> existing = ctxt.db.transcriptSegments.findForTranscription(transcript).stream()
                    .map(HibernateEntityBase::getId).toList();
            ctxt.db.transcriptSegments.deleteSegments(existing);
            segments.stream()
                    .map(segment -> {
                        segment.setTranscript(transcript);
                        return segment;
                    })
                    .forEach(ctxt.db.transcriptSegments::save);
            ctxt.db.transcripts.update(transcript);
            ctxt.commit();
        }
    }

    /**
     * Saves the export job, then reloads it in a read-only context.
     * Returns the given job if either step fails.
     */
    ExportJob addExportJobAndReturn(ExportJob exportJob) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.exportJobs.add(exportJob);
            ctxt.commit();
        } catch (Exception e) {
            LOG.error(e, "Error adding job");
            return exportJob;
        }
        // The reload runs in a separate read-only context, after the write has committed.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.exportJobs.get(exportJob);
        } catch (Exception e) {
            LOG.error(e, "Error refreshing job");
            return exportJob;
        }
    }

    /**
     * Transcript jobs may exist without having been saved, in which case there is nothing to delete.
     * If already saved, detaches the job from its transcript and deletes it.
     */
    void deleteJob(TranscriptJob job) {
        if (job.isTransient()) {
            // job hasn't been saved, so don't try to delete it
            return;
        }

        try {
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                // The job is locked and rechecked, so one deleted in the meantime is logged and
                // treated as done.
                final TranscriptJob current = ctxt.db.transcriptJobs.getLocked(job.getId());
                if (current == null) {
                    LOG.info("Transcript job %s has already been deleted", job.getId());
                    ctxt.commit();
                    return;
                }

                // Detach the persisted job from any current generated transcript.
                final Transcript transcript = ctxt.db.transcripts.findMatchingTranscriptId(job);
                // The transcript's reference to the job is cleared and updated in the same
                // transaction, before the job is deleted.
                if (transcript != null) {
                    transcript.setTranscriptJob(null);
                    ctxt.db.transcripts.update(transcript);
                }
                ctxt.db.transcriptJobs.delete(current);
                ctxt.commit();
            }
        } catch (Exception e) {
            LOG.error(e, "Error deleting job");
        }
    }

    /**
     * Clears the metadata of the stored transcript job, if it still exists.
     */
    public void clearTranscriptJobMetadata(TranscriptJob job) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // use latest version of job
            final TranscriptJob current = ctxt.db.transcriptJobs.getLocked(job.getId());
            // A job that no longer exists is skipped, and the commit below still ends the
            // transaction.
            if (current != null) {
                current.setMetadata(null);
                ctxt.db.transcriptJobs.update(current);
            }
            ctxt.commit();
        }
    }
}
