/*
 * Defines the shared base for transcription managers. A subclass runs a job through
 * executeJobAndSaveTranscript and can check its inputs with checkJobPreconditionsValid. It then
 * builds the transcript header with buildTranscript and stores it, with its segments, through
 * saveTranscriptToDb. Saving opens a context from the shared Logic and writes the transcript
 * before its segments so each segment can point to it. It then commits, and the creation audit
 * entry is registered to run on that commit. The debug flag is read once from the transcription
 * settings when the manager is built.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.util.List;
import java.util.UUID;

abstract class AbstractTranscriptionManager {
    static final Log LOG = Log.makeLog();

    final Logic logic;
    /**
     * Read only in the constructor, so a later change to the AI transcription debug-logging
     * setting is seen only by managers built afterwards.
     */
    final boolean debug;

    public AbstractTranscriptionManager(Logic logic) {
        this.logic = logic;
        this.debug = logic.getInitSettings().getTranscriptionSettings().isAiTranscriptionDebugLogging();
    }

    /**
     * Executes the transcription job for the given video files and saves the
     * transcription segments into the database.
     *
     * @param videos          List of videos to be transcribed.
     * @param job             The transcription job entity.
     * @param clip            The source clip, if any.
     * @param exportTmpFolder The temporary folder for export.
     */
    abstract void executeJobAndSaveTranscript(TranscriptJob job, List<VideoFile> videos, IncidentVideoClip clip, File exportTmpFolder);

    /**
     * Shuts down the transcription executor. This dummy implementation does
     * nothing; override as needed.
     */
    public void shutdown() {
        // default no-op
    }

    /**
     * Saves the transcription results to the database.
     */
    void saveTranscriptToDb(Logic logic, Transcript transcript, List<TranscriptSegment> segments) {
        // Overload for callers with no user session; the audit entry is attributed to the SYSTEM
        // session.
        saveTranscriptToDb(logic, transcript, segments, AuditSession.SYSTEM);
    }

    /**
     * Writes transcript rows in one database transaction; the audit entry is
     * logged once the transaction commits.
     */
    void saveTranscriptToDb(Logic logic, Transcript transcript, List<TranscriptSegment> segments, AuditSession auditSession) {
        // If persisting throws, commit is skipped, and the exception is logged and rethrown
        // unchecked, so the caller never sees a partial save reported as success.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            persistTranscript(ctxt, transcript, segments, auditSession);
            ctxt.commit();
        } catch (Exception e) {
            LOG.error(e, "Exception during transcription save");
            // Any failure, including a checked one from closing the context, reaches callers as a
            // RuntimeException wrapping the original cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Does not commit: the caller owns the context and its commit. The transcript is saved first
     * so that every segment can be linked to a persisted parent, and each segment's transcript
     * link is overwritten with it.
     */
    void persistTranscript(PssHibernateThreadContext ctxt, Transcript transcript, List<TranscriptSegment> segments, AuditSession auditSession) {
        ctxt.db.transcripts.save(transcript);
        for (TranscriptSegment segment : segments) {
            segment.setTranscript(transcript);
            ctxt.db.transcriptSegments.save(segment);
        }
        // The audit entry is deferred until commit, so it is logged only once the rows are stored.
        // A null session falls back to SYSTEM, and the transcript signature identifies the entry.
        ctxt.onCommit(() -> logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession != null ? auditSession : AuditSession.SYSTEM),
                AuditTemplateType.TRANSCRIPTION_CREATED, transcript.getSignature()));
    }

    /**
     * Validate that the job has a source media or video list. Returns true when
     * validation passes, logs a warning and returns false when it doesn't.
     */
    boolean checkJobPreconditionsValid(TranscriptJob job, List<VideoFile> videos, IncidentVideoClip clip) {
        // Only the case where both are null counts as no media: a clip with a null video list
        // passes, as does a non-empty video list with no clip.
        if (videos == null && clip == null) {
            LOG.warn("Transcription job ID %d has no associated media; cannot process segments.", job.getId());
            return false;
        }
        // An empty video list is rejected even when a clip is also supplied.
        if (videos != null && videos.isEmpty()) {
            LOG.warn("Transcription job ID %d has empty video list; cannot process segments.", job.getId());
            return false;
        }
        return true;
    }

    /**
     * Builds the base Transcript entity with common fields populated.
     */
    Transcript buildTranscript(TranscriptJob job, Long videoId, IncidentVideoClip clip) {
        Transcript transcript = new Transcript();
        // A fresh random UUID on every call, so two transcripts built for the same job still get
        // distinct signatures.
        transcript.setSignature(UUID.randomUUID());
        transcript.setCreatedAt(DateUtil.getNow().toInstant());
        transcript.setTranscriptJob(job);
        // A clip takes precedence over videoId for both ID and type: clip 7 with videoId 3 gives
        // mediaId 7 and type CLIP. Without a clip, videoId is stored as given, even if null.
        transcript.setMediaId(clip != null ? clip.getId() : videoId);
        transcript.setMediaType(clip != null ? Transcript.TranscriptMediaType.CLIP : Transcript.TranscriptMediaType.VIDEO);
        transcript.setAudioStreamIndex(job.getAudioStreamIndex());
        return transcript;
    }
}
