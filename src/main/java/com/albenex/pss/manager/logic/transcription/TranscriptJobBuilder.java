/*
 * Collects the source of a transcript job (a video file, an incident clip or a recording
 * identifier), the audio stream index and an optional status. Each source is checked against the
 * database in its own read-only context as it is set. Every with* method ignores a null argument,
 * so callers can pass all optional sources without checks. build enforces the rules for combining
 * sources, fills in defaults, and asks transcriptionsLogic for the job's video file list. It fails
 * when that list is empty.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptJobVideoFile;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.UUID;

public class TranscriptJobBuilder {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    /**
     * Defaults to stream 0 when withAudioStreamIndex is never called.
     */
    private int audioStreamIndex = 0;
    private Long originalVideoFileId;
    private Long originalClipId;
    private UUID originalRecordingIdentifier;
    /**
     * Left null unless withStatus is called; build then uses CONFIGURED.
     */
    private TranscriptJob.TranscriptJobStatus status;

    public TranscriptJobBuilder(Logic logic) {
        this.logic = logic;
    }

    public TranscriptJobBuilder withAudioStreamIndex(int audioStreamIndex) {
        this.audioStreamIndex = audioStreamIndex;
        return this;
    }

    public TranscriptJobBuilder withVideoFile(VideoFile videoFile) throws TranscriptionJobCreationException {
        if (videoFile == null) {
            return this;
        }

        // The id is looked up again, so a stale or detached VideoFile is checked against the
        // current database rather than trusted.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            VideoFile vf = ctxt.db.videoFiles.get(videoFile.getId());
            if (vf == null) {
                String err = String.format("Video file with id %s does not exist", videoFile.getId());
                LOG.error("Transcript job creation failed : %s", err);
                throw new TranscriptionJobCreationException(err);
            }
            // Only the id is kept; the loaded entity is dropped when the context closes.
            originalVideoFileId = videoFile.getId();
        }

        return this;
    }

    public TranscriptJobBuilder withClip(IncidentVideoClip clip) throws TranscriptionJobCreationException {
        if (clip == null) {
            return this;
        }

        // A clip is accepted only if it exists, has at least one video file, and its first video
        // file is VIDEO or AUDIO. Only the first file's type is checked, so a clip whose first
        // file is AUDIO passes whatever the later files are.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            IncidentVideoClip incidentVideoClip = ctxt.db.incidentVideoClips.get(clip.getId());
            String err = null;
            if (incidentVideoClip == null) {
                err = String.format("Incident clip with id %s does not exist", clip.getId());
            } else {
                List<VideoFile> videos = incidentVideoClip.getVideoFiles();
                if (videos.isEmpty()) {
                    err = String.format("Incident clip with id %s has no associated video files", clip.getId());
                } else if (!(videos.getFirst().getMediaType() == VideoFileMediaType.VIDEO || videos.getFirst().getMediaType() == VideoFileMediaType.AUDIO)) {
                    err = String.format("Incident clip %s has unsupported media type: %s", clip.getId(), videos.getFirst().getMediaType());
                }
            }

            if (err != null) {
                LOG.error("Transcript job creation failed : %s", err);
                throw new TranscriptionJobCreationException(err);
            }
            originalClipId = clip.getId();
        }

        return this;
    }

    public TranscriptJobBuilder withRecordingIdentifier(UUID recordingIdentifier) throws TranscriptionJobCreationException {
        if (recordingIdentifier == null){
            return this;
        }

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()){
            VideoFileFilter filter = new VideoFileFilter();
            filter.recordingId = recordingIdentifier;
            // Only the number of files with this recording id matters; a count of 0 rejects the
            // identifier.
            int count = ctxt.db.videoFiles.findCount(filter);
            if (count == 0){
                String err = String.format("No video files found with recording identifier %s", recordingIdentifier);
                LOG.error("Transcript job creation failed : %s", err);
                throw new TranscriptionJobCreationException(err);
            }
            this.originalRecordingIdentifier = recordingIdentifier;
        }
        return this;
    }

    /**
     * Not validated; any status, including null, is accepted here.
     */
    public TranscriptJobBuilder withStatus(TranscriptJob.TranscriptJobStatus status) {
        this.status = status;
        return this;
    }

    public TranscriptJob build() throws TranscriptionJobCreationException {
        TranscriptJob transcriptJob = new TranscriptJob();

        // For example, createTranscriptJob with a null video, clip and recording identifier
        // reaches this point with all three fields null and fails here.
        if (originalVideoFileId == null && originalClipId == null && originalRecordingIdentifier == null) {
            throw new TranscriptionJobCreationException(
                "At least one of original video file, clip, or recording identifier must be provided"
            );
        }

        // Only the clip-plus-video pairing is rejected, so a recording identifier may go with
        // either a clip or a video file.
        if (originalClipId != null && originalVideoFileId != null) {
            throw new TranscriptionJobCreationException(
                "Cannot create a transcript job with both a clipId and videoId set - must only have a single source ID defined"
            );
        }

        transcriptJob.setOriginalVideoId(originalVideoFileId);
        transcriptJob.setOriginalClipId(originalClipId);
        transcriptJob.setOriginalRecordingIdentifier(originalRecordingIdentifier);
        transcriptJob.setStatus(status != null ? status : TranscriptJob.TranscriptJobStatus.CONFIGURED);
        // Each build produces a new random signature, so two builds from the same inputs give
        // different signatures.
        transcriptJob.setSignature(UUID.randomUUID());
        transcriptJob.setAudioStreamIndex(audioStreamIndex);
        transcriptJob.setCreatedAt(DateUtil.getInstant());

        // The list is derived from the source fields set just above, so those setters must run
        // before this call.
        List<TranscriptJobVideoFile> videos = logic.transcriptionsLogic().rebuildVideoFilesListForTranscriptJob(transcriptJob);
        transcriptJob.getVideoFiles().addAll(videos);
        if (transcriptJob.getVideoFiles().isEmpty()) {
            throw new TranscriptionJobCreationException("There are no video files for transcription job");
        }
        // The start timestamp comes from the first entry in the rebuilt list; the empty check
        // above guarantees that entry exists.
        transcriptJob.setStartTimestamp(transcriptJob.getVideoFiles().getFirst().getStartTimestamp());
        transcriptJob.setRequestParameters("");
        return transcriptJob;
    }
}
