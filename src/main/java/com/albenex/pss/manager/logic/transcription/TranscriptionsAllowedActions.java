/*
 * Decides whether the current visit may submit, edit, view or verify transcriptions. Each check
 * first requires the optional AI transcription feature. It then loads the media in a read-only
 * context and defers to the per-item rules: VideoFileAllowedActions for video files,
 * IncidentAllowedActions for the incident that owns a clip. Checks by transcript id or object read
 * the media type and id, then route to the matching video or clip check. A null id, a missing
 * record or an unhandled media type all give false.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import org.hibernate.Hibernate;

public class TranscriptionsAllowedActions {

    private final Logic logic;

    private final PssVisit visit;

    public TranscriptionsAllowedActions(Logic logic, PssVisit visit) {
        this.logic = logic;
        this.visit = visit;
    }

    public boolean canSubmitTranscriptionWithVideoFile(Long videoFileId) {
        // The feature flag is checked before any database read, so with the feature off nothing is
        // loaded.
        if (!isTranscriptionsFeatureEnabled()) {
            return false;
        }

        VideoFileAllowedActions actions = getActionsForVideoFile(videoFileId);

        // A null result means the id was null or no video file exists; either way permission is
        // refused.
        if (actions == null) {
            return false;
        }

        return actions.canSubmitAssistedTranscription();
    }

    public boolean canEditTranscriptionWithVideoFile(Long videoFileId) {
        if (!isTranscriptionsFeatureEnabled()) {
            return false;
        }

        VideoFileAllowedActions actions = getActionsForVideoFile(videoFileId);

        if (actions == null) {
            return false;
        }

        return actions.canEditAssistedTranscription();
    }

    public boolean canViewTranscriptionWithVideoFile(Long videoFileId) {
        if (!isTranscriptionsFeatureEnabled()) {
            return false;
        }

        VideoFileAllowedActions actions = getActionsForVideoFile(videoFileId);

        if (actions == null) {
            return false;
        }

        return actions.canViewAssistedTranscription();
    }

    public boolean canVerifyTranscriptionWithVideoFile(Long videoFileId) {
        if (!isTranscriptionsFeatureEnabled()) {
            return false;
        }

        VideoFileAllowedActions actions = getActionsForVideoFile(videoFileId);

        if (actions == null) {
            return false;
        }

        return actions.canVerifyAssistedTranscription();
    }

    /**
     * Returns null when no video file is found, which every caller here treats as no permission.
     */
    VideoFileAllowedActions getActionsForVideoFile(Long videoFileId) {
        VideoFile videoFile = getVideoFile(videoFileId);

        if (videoFile == null) {
            return null;
        }

        return new VideoFileAllowedActions(videoFile, visit);
    }

    /**
     * Reads in its own read-only context, closed by try-with-resources; a null id skips the
     * database entirely.
     */
    VideoFile getVideoFile(Long videoFileId) {
        if (videoFileId != null) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                return ctxt.db.videoFiles.get(videoFileId.longValue());
            }
        }
        return null;
    }

    public boolean canSubmitTranscriptionWithClip(Long clipId) {
        if (!isTranscriptionsFeatureEnabled()) {
            return false;
        }

        IncidentAllowedActions actions = getActionsForClip(clipId);

        if (actions == null) {
            return false;
        }

        return actions.canSubmitAssistedTranscription();
    }

    public boolean canEditTranscriptionWithClip(Long clipId) {
        if (!isTranscriptionsFeatureEnabled()) {
            return false;
        }

        IncidentAllowedActions actions = getActionsForClip(clipId);

        if (actions == null) {
            return false;
        }

        return actions.canEditAssistedTranscription();
    }

    public boolean canViewTranscriptionWithClip(Long clipId) {
        if (!isTranscriptionsFeatureEnabled()) {
            return false;
        }

        IncidentAllowedActions actions = getActionsForClip(clipId);

        if (actions == null) {
            return false;
        }

        return actions.canViewAssistedTranscription();
    }

    public boolean canVerifyTranscriptionWithClip(Long clipId) {
        if (!isTranscriptionsFeatureEnabled()) {
            return false;
        }

        IncidentAllowedActions actions = getActionsForClip(clipId);

        if (actions == null) {
            return false;
        }

        return actions.canVerifyAssistedTranscription();
    }

    /**
     * Permission is judged on the incident that owns the clip, not on the clip itself; the two
     * trailing constructor arguments are passed as null.
     */
    IncidentAllowedActions getActionsForClip(Long clipId) {
        Incident incident = getIncidentWithClipId(clipId);

        if (incident == null) {
            return null;
        }

        return new IncidentAllowedActions(incident, visit, null, null);
    }

    /**
     * Finds the clip, then the incident holding it; a null id, a missing clip or a missing
     * incident all give null.
     */
    Incident getIncidentWithClipId(Long clipId) {
        if (clipId == null) {
            return null;
        }

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            IncidentVideoClip clip = ctxt.db.incidentVideoClips.get(clipId.longValue());
            // A missing clip short-circuits to null without querying incidents.
            Incident incident = clip != null ? ctxt.db.incidents.get(clip) : null;

            if (incident != null) {
                // This is needed to stop hibernate lazy load exceptions when using this data
                // elsewhere
                Hibernate.initialize(incident.getOwner());
                Hibernate.initialize(incident.getShares());
            }

            return incident;
        }
    }

    /**
     * The transcript is loaded in one read-only context, and the media check opens another, so a
     * single call can open two contexts in turn.
     */
    public boolean canViewTranscriptionWithId(Long transcriptId) {
        Transcript transcript = getTranscription(transcriptId);

        if (transcript == null) {
            return false;
        }

        return canViewTranscription(transcript);
    }

    /**
     * Routes by media type: VIDEO treats the media id as a video file id, CLIP as a clip id. For
     * example, a CLIP transcript with media id 42 is viewable if the visit may view transcriptions
     * on the incident holding clip 42. Any other type gives false.
     */
    public boolean canViewTranscription(Transcript transcription) {
        if (transcription == null) {
            return false;
        } else if (transcription.getMediaType() == Transcript.TranscriptMediaType.VIDEO) {
            return canViewTranscriptionWithVideoFile(transcription.getMediaId());
        } else if (transcription.getMediaType() == Transcript.TranscriptMediaType.CLIP) {
            return canViewTranscriptionWithClip(transcription.getMediaId());
        }

        return false;
    }

    /**
     * Same routing as canEditTranscription, after loading the transcript by id.
     */
    public boolean canEditTranscriptionWithId(Long transcriptId) {
        Transcript transcript = getTranscription(transcriptId);

        if (transcript == null) {
            return false;
        } else if (transcript.getMediaType() == Transcript.TranscriptMediaType.VIDEO) {
            return canEditTranscriptionWithVideoFile(transcript.getMediaId());
        } else if (transcript.getMediaType() == Transcript.TranscriptMediaType.CLIP) {
            return canEditTranscriptionWithClip(transcript.getMediaId());
        }

        return false;
    }

    public boolean canEditTranscription(Transcript transcript) {
        if (transcript == null) {
            return false;
        } else if (transcript.getMediaType() == Transcript.TranscriptMediaType.VIDEO) {
            return canEditTranscriptionWithVideoFile(transcript.getMediaId());
        } else if (transcript.getMediaType() == Transcript.TranscriptMediaType.CLIP) {
            return canEditTranscriptionWithClip(transcript.getMediaId());
        }

        return false;
    }

    /**
     * Same routing by media type as the view and edit checks, ending in the verify rule for the
     * video file or the clip's incident.
     */
    public boolean canVerifyTranscriptionWithId(Long transcriptId) {
        Transcript transcript = getTranscription(transcriptId);

        if (transcript == null) {
            return false;
        } else if (transcript.getMediaType() == Transcript.TranscriptMediaType.VIDEO) {
            return canVerifyTranscriptionWithVideoFile(transcript.getMediaId());
        } else if (transcript.getMediaType() == Transcript.TranscriptMediaType.CLIP) {
            return canVerifyTranscriptionWithClip(transcript.getMediaId());
        }

        return false;
    }

    /**
     * A null id returns null without opening a context; otherwise the transcript is read by
     * primary key.
     */
    Transcript getTranscription(Long transcriptId) {
        if (transcriptId != null) {
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                return ctxt.db.transcripts.get(transcriptId);
            }
        }
        return null;
    }

    /**
     * Depends only on the optional-feature check, not on logic or visit.
     */
    public boolean isTranscriptionsFeatureEnabled() {
        return PssOptionalFeature.hasAiTranscription();
    }
}
