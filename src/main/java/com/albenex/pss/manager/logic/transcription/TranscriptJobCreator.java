/*
 * Creates and records a new transcript job. TranscriptJobBuilder validates the sources and
 * assembles the job, then duplicates are checked for the video file or clip at the same audio
 * stream index. Only then is the job saved through updateInDatabase and passed to auditCall. build
 * wires the real database helpers and an audit lambda. The package-private constructor accepts any
 * substitutes.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;

import java.util.UUID;
import java.util.function.BiConsumer;

public class TranscriptJobCreator {
    private final Logic logic;
    private final UpdateInDatabase updateInDatabase;
    private final GetFromDatabase getFromDatabase;
    /**
     * Called with the saved job and the caller's audit session, which may be null.
     */
    private final BiConsumer<TranscriptJob, AuditSession> auditCall;

    TranscriptJobCreator(
        Logic logic,
        UpdateInDatabase updateInDatabase,
        GetFromDatabase getFromDatabase,
        BiConsumer<TranscriptJob, AuditSession> auditCall
    ) {
        this.logic = logic;
        this.updateInDatabase = updateInDatabase;
        this.getFromDatabase = getFromDatabase;
        this.auditCall = auditCall;
    }

    public static TranscriptJobCreator build(Logic logic) {
        // A null audit session is logged under the system session; the entry records the job's
        // signature and media.
        return new TranscriptJobCreator(
            logic,
            new UpdateInDatabase(logic),
            new GetFromDatabase(logic),
            (transcriptJob, auditSession) -> logic.auditLogic().logAudit(
                auditSession != null ? AuditEntryBuilder.create(auditSession) : AuditEntryBuilder.createWithSystemSession(),
                AuditTemplateType.TRANSCRIPTION_JOB_CREATED,
                transcriptJob.getSignature(),
                transcriptJob.getMedia()
            )
        );
    }

    public TranscriptJob createTranscriptJob(
        VideoFile videoFile,
        IncidentVideoClip clip,
        UUID recordingidentifier,
        int audioStreamIndex,
        AuditSession auditSession
    ) throws TranscriptionJobCreationException {
        // Builder validation runs before any duplicate lookup, so a nonexistent or unsupported
        // source fails before the existing-job queries.
        TranscriptJob transcriptJob = new TranscriptJobBuilder(logic)
            .withAudioStreamIndex(audioStreamIndex)
            .withVideoFile(videoFile)
            .withClip(clip)
            .withRecordingIdentifier(recordingidentifier)
            .build();

        // Duplicates are keyed on source id plus audio stream index, so a job for stream 1 of a
        // video can be created while one exists for stream 0.
        if (videoFile != null) {
            TranscriptJob existing = getFromDatabase.transcriptJobForVideo(videoFile.getId(), audioStreamIndex);
            if (existing != null) {
                throw new TranscriptionJobCreationException(
                    "A transcript job already exists for video file ID " + videoFile.getId() + " and audio stream index " + audioStreamIndex
                );
            }
        }

        // A call passing both a video and a clip never gets here, because build rejects that
        // combination.
        if (clip != null) {
            TranscriptJob existing = getFromDatabase.transcriptJobForClip(clip.getId(), audioStreamIndex);
            if (existing != null) {
                throw new TranscriptionJobCreationException(
                    "A transcript job already exists for clip ID " + clip.getId() + " and audio stream index " + audioStreamIndex
                );
            }
        }

        // The save comes before the audit call, so no audit entry is written for a job rejected
        // above.
        updateInDatabase.saveJob(transcriptJob);
        auditCall.accept(transcriptJob, auditSession);
        return transcriptJob;
    }
}
