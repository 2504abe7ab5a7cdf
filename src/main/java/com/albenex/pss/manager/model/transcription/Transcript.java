/*
 * Hibernate entity recording one transcript for a piece of media, plus the audio stream it was
 * taken from. The media is identified by a media type and a numeric id rather than by an
 * association. It optionally links to the TranscriptJob that produced it and keeps separate
 * verified and edited stamps, each a time paired with a user or group. The entity only holds
 * state: nothing here sets timestamps or keeps the paired fields in step, so callers must update
 * both halves together.
 */
package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.database.hibernate.UuidUserType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

import org.hibernate.annotations.Type;

/**
 * The composite index names physical columns, so renaming mediaId or audioStreamIndex must keep
 * media_id and audio_stream_index in step; it serves lookups by media id alone and by media id
 * plus stream.
 */
@Entity
@Table(
    indexes = {
        @Index(name = "transcript_media_id_stream_idx", columnList = "media_id,audio_stream_index")
    }
)
public class Transcript extends SerializableHibernateEntity {

    private static final long serialVersionUID = -3551264862355792607L;

    private UUID signature;
    private TranscriptMediaType mediaType;
    // A plain number, not a foreign key, so the database does not check that the media exists;
    // read it together with mediaType.
    private Long mediaId;
    private TranscriptJob transcriptJob;
    private Instant createdAt;
    private Instant verifiedAt;
    private PssUserOrGroup verifiedBy;
    private Instant editedAt;
    private PssUserOrGroup editedBy;
    private double originalOffset;
    private int audioStreamIndex;

    public static enum TranscriptMediaType {
        VIDEO,
        CLIP;
    }

    @Type(UuidUserType.class)
    @NotNull
    public UUID getSignature() {
        return signature;
    }

    public void setSignature(UUID signature) {
        this.signature = signature;
    }

    @NotNull
    public TranscriptMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(TranscriptMediaType ownerType) {
        this.mediaType = ownerType;
    }

    @NotNull
    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long ownerId) {
        this.mediaId = ownerId;
    }

    // Lazy, so the job is fetched on first access and that access needs an open session; the join
    // column allows null because no nullable=false is given.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="transcript_job_id")
    public TranscriptJob getTranscriptJob() {
        return transcriptJob;
    }

    public void setTranscriptJob(TranscriptJob transcriptJob) {
        this.transcriptJob = transcriptJob;
    }

    @NotNull
    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="user_verify_id", nullable = true)
    public PssUserOrGroup getVerifiedBy() {
        return verifiedBy;
    }

    public void setVerifiedBy(PssUserOrGroup verifiedBy) {
        this.verifiedBy = verifiedBy;
    }

    public Instant getVerifiedAt() {
        return verifiedAt;
    }

    public void setVerifiedAt(Instant verifiedAt) {
        this.verifiedAt = verifiedAt;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="user_edit_id", nullable = true)
    public PssUserOrGroup getEditedBy() {
        return editedBy;
    }

    public void setEditedBy(PssUserOrGroup editedBy) {
        this.editedBy = editedBy;
    }

    public Instant getEditedAt() {
        return editedAt;
    }

    public void setEditedAt(Instant editedAt) {
        this.editedAt = editedAt;
    }

    @NotNull
    public double getOriginalOffset() {
        return originalOffset;
    }

    public void setOriginalOffset(double originalOffset) {
        this.originalOffset = originalOffset;
    }

    @NotNull
    public int getAudioStreamIndex() {
        return audioStreamIndex;
    }

    public void setAudioStreamIndex(int audioStreamIndex) {
        this.audioStreamIndex = audioStreamIndex;
    }

}
