/*
 * Restores a media item's transcript to the segments rebuilt from its transcription job,
 * discarding later edits. revertToOriginal and findOriginal first run the same checks: load the
 * transcript, require a linked job, reload that job, and require an allowed status and a stored
 * transcript file. findOriginal only previews the rebuilt segments. revertToOriginal also clears
 * verification, stamps the edit, saves the segments, audits and re-reads the result. Database
 * reads and writes, segment rebuilding and auditing are injected through the constructor.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.function.TriFunction;

import static com.albenex.pss.manager.logic.transcription.TranscriptionReverter.RevertResultType.failed_job_not_complete;
import static com.albenex.pss.manager.logic.transcription.TranscriptionReverter.RevertResultType.failed_no_job;
import static com.albenex.pss.manager.logic.transcription.TranscriptionReverter.RevertResultType.failed_no_stored_metadata;
import static com.albenex.pss.manager.logic.transcription.TranscriptionReverter.RevertResultType.failed_no_transcript;
import static com.albenex.pss.manager.logic.transcription.TranscriptionReverter.RevertResultType.success;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.GENERATED_FROM_MANUAL_TRANSCRIPT;
import static com.albenex.pss.manager.model.transcription.TranscriptJob.TranscriptJobStatus.SUCCEEDED;

public class TranscriptionReverter {

    private static final Log LOG = Log.makeLog();
    /**
     * Only finished jobs or jobs generated from a manual transcript have output to revert to; any
     * other status yields failed_job_not_complete.
     */
    private static final Collection<TranscriptJobStatus> VALID_TRANSCRIPT_JOB_STATUSES = Set.of(SUCCEEDED,
            GENERATED_FROM_MANUAL_TRANSCRIPT);
    private final GetFromDatabase getFromDatabase;
    private final UpdateInDatabase updateInDatabase;
    /**
     * Given the media id, the checked job and the database reader, returns the segments that
     * replace the transcript's current ones.
     */
    private final TriFunction<Long, TranscriptJob, GetFromDatabase, List<TranscriptSegment>> revertedSegmentRetriever;
    private final BiConsumer<Long, AuditSession> auditFunction;

    public TranscriptionReverter(GetFromDatabase getFromDatabase, UpdateInDatabase updateInDatabase,
            TriFunction<Long, TranscriptJob, GetFromDatabase, List<TranscriptSegment>> revertedSegmentRetriever,
            BiConsumer<Long, AuditSession> auditFunction) {
        this.getFromDatabase = getFromDatabase;
        this.updateInDatabase = updateInDatabase;
        this.revertedSegmentRetriever = revertedSegmentRetriever;
        this.auditFunction = auditFunction;
    }

    public RevertResult revertToOriginal(long mediaId, PssUserOrGroup editingUser, AuditSession auditSession) {
        var result = preprocessTranscriptRequest(mediaId);

        // Nothing is read beyond the checks or written unless every check passed; otherwise the
        // stored failure result is returned as is.
        return result.preconditionsMet() ? doRevert(mediaId, editingUser, auditSession, result.job(),
                result.currentTranscript()) : result.errorResult();
    }

    private TranscriptAndJobCheck preprocessTranscriptRequest(long mediaId) {
        Transcript currentTranscript = getFromDatabase.transcriptForMedia(mediaId, 0);

        var failureResultInvalidTranscript = generateFailureIfInvalidTranscript(mediaId, currentTranscript);

        if (failureResultInvalidTranscript != null) {
            return new TranscriptAndJobCheck(null, null, failureResultInvalidTranscript);
        }

        // The job is re-read by id instead of using the object attached to the transcript, so its
        // status and stored file reflect the database.
        TranscriptJob transcriptJob = getFromDatabase.jobForId(currentTranscript.getTranscriptJob().getId());
        var failureResultInvalidJob = generateFailureIfInvalidTranscriptJob(currentTranscript.getId(), transcriptJob);

        return new TranscriptAndJobCheck(currentTranscript, transcriptJob, failureResultInvalidJob);
    }

    private RevertResult doRevert(long mediaId, PssUserOrGroup editingUser, AuditSession auditSession,
                                  TranscriptJob job, Transcript transcript) {
        // Segments are rebuilt before any change is made, so a failure in the retriever leaves the
        // transcript untouched.
        List<TranscriptSegment> revertedSegments = revertedSegmentRetriever.apply(mediaId, job, getFromDatabase);
        // The edit and verification fields are set on the transcript before it is handed to the
        // update, so that call receives them together with the new segments.
        updatedEditedAndVerifiedState(editingUser, transcript);
        LOG.info("Saving reverted transcript for %s with %s segments", transcript.getMediaId(), revertedSegments.size());
        updateInDatabase.updateTranscriptionWithNewSegments(transcript, revertedSegments);
        auditFunction.accept(transcript.getId(), auditSession);
        // The returned transcript and segments are read back from the database after the save, not
        // taken from the in-memory objects.
        return successResult(transcript.getId(), transcript);
    }

    public RevertResult findOriginal(long mediaId) {
        var result = preprocessTranscriptRequest(mediaId);

        // Preview only: the segments are rebuilt, but nothing is written or audited, and the
        // transcript returned is the current stored one.
        return result.preconditionsMet() ? RevertResult.success(result.currentTranscript, revertedSegmentRetriever.apply(
                mediaId, result.job, getFromDatabase)) : result.errorResult();

    }

    /**
     * Returns null when the transcript can be used; no transcript gives failed_no_transcript, and
     * a transcript without a job link gives failed_no_job.
     */
    private static RevertResult generateFailureIfInvalidTranscript(long mediaID, Transcript currentTranscript) {
        if (currentTranscript == null) {
            return RevertResult.failed(failed_no_transcript);
        } else if (currentTranscript.getTranscriptJob() == null) {
            LOG.error("Cannot revert transcript for %s as no associated job set", mediaID);
            return RevertResult.failed(failed_no_job);
        }

        return null;
    }

    /**
     * The checks run in order, and the first one that fails sets the result type; null means all
     * passed. For example, a SUCCEEDED job with no transcript file gives
     * failed_no_stored_metadata.
     */
    private static RevertResult generateFailureIfInvalidTranscriptJob(long transcriptId, TranscriptJob transcriptJob) {
        if (transcriptJob == null) {
            LOG.error("Cannot revert transcript %s as no associated job found in the database", transcriptId);
            return RevertResult.failed(failed_no_job);
        } else if (!VALID_TRANSCRIPT_JOB_STATUSES.contains(transcriptJob.getStatus())) {
            LOG.error("Cannot revert transcript %s as associated job is in state %s", transcriptId,
                    transcriptJob.getStatus());
            return RevertResult.failed(failed_job_not_complete);
        } else if (transcriptJob.getTranscriptFile() == null) {
            LOG.error("Cannot revert transcript %s as associated job has no metadata stored", transcriptId);
            return RevertResult.failed(failed_no_stored_metadata);
        }

        return null;
    }

    /**
     * A revert undoes any verification: the verifier and the verification time are cleared, and
     * the reverting user and the current time become the last edit.
     */
    private static void updatedEditedAndVerifiedState(PssUserOrGroup editingUser, Transcript currentTranscript) {
        currentTranscript.setVerifiedBy(null);
        currentTranscript.setVerifiedAt(null);
        currentTranscript.setEditedBy(editingUser);
        currentTranscript.setEditedAt(DateUtil.getNow().toInstant());
    }

    /**
     * Outcome of the precondition checks; errorResult is null when they passed, and then the
     * transcript and job are filled.
     */
    private record TranscriptAndJobCheck(Transcript currentTranscript, TranscriptJob job, RevertResult errorResult) {

        static TranscriptAndJobCheck failed(RevertResultType type) {
            return new TranscriptAndJobCheck(null, null, RevertResult.failed(type));
        }

        boolean preconditionsMet() {
            return errorResult == null && currentTranscript != null && job != null;
        }
    }

    private RevertResult successResult(long transcriptId, Transcript currentTranscript) {
        var updatedTranscript = getFromDatabase.transcript(transcriptId);
        var updatedSegments = getFromDatabase.transcriptSegments(currentTranscript);

        return RevertResult.success(updatedTranscript, updatedSegments);
    }

    public enum RevertResultType {
        failed_no_transcript, failed_no_job, failed_job_not_complete, failed_no_stored_metadata, success,
    }

    /**
     * A failure carries a null transcript and an empty segment list, so segments is not null in
     * results built by failed.
     */
    public record RevertResult(RevertResultType result, Transcript transcript, List<TranscriptSegment> segments) {

        static RevertResult failed(RevertResultType error) {
            return new RevertResult(error, null, Collections.emptyList());
        }

        static RevertResult success(Transcript transcript, List<TranscriptSegment> segments) {
            return new RevertResult(success, transcript, segments);
        }

        public boolean isSuccess() {
            return result.equals(success);
        }
    }
}
