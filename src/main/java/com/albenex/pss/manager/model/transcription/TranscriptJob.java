/*
 * Hibernate entity that tracks one transcription request from configuration through its status
 * lifecycle to an optional resulting TranscriptFile. A job names its source media by a video id, a
 * clip id or a recording UUID. It keeps an ordered list of TranscriptJobVideoFile values and
 * stores request parameters, error text and metadata as CLOBs. The ordered video list drives
 * calculateOffsetForVideoWithIndex, which turns a list position into a time offset by summing
 * earlier durations. getMedia turns the source fields into a short label.
 */
package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.database.hibernate.UuidUserType;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * These indexes serve lookups by signature, by export job id and by status; they name physical
 * columns, so column renames must be reflected here.
 */
@Entity
@Table(
        indexes = {
                @Index(name = "transcript_job_signature_idx", columnList = "signature"),
                @Index(name = "transcript_job_export_job_idx", columnList = "export_job_id"),
                @Index(name = "transcript_job_status_idx", columnList = "status"),
        }
)

public class TranscriptJob extends SerializableHibernateEntity {

    private static final long serialVersionUID = 2749905289028957679L;

    private UUID signature;
    // Starts empty for a new instance; its order is persisted through the idx column, and offset
    // calculation relies on that order.
    private List<TranscriptJobVideoFile> videoFiles = new ArrayList<>();
    private Long originalVideoId;
    private Long originalClipId;
    private UUID originalRecordingIdentifier;
    private String requestParameters;
    private TranscriptJobStatus status;
    private Instant createdAt;
    private Instant completedAt;
    private String errorMessage;
    private String metadata;
    private Long exportJobId;
    private int audioStreamIndex;
    private Date startTimestamp;
    private TranscriptFile transcriptFile;

    // With JPA's default ordinal mapping, which no annotation here overrides, each constant is
    // stored by its position, so inserting or reordering constants would change the meaning of
    // existing rows.
    public static enum TranscriptJobStatus {
        CONFIGURED,
        SUCCEEDED,
        CANCELLED,
        QUEUED,
        TRANSCODING,
        TRANSCODED,
        GENERATING,
        GENERATED,
        POST_PROCESSING,
        FAILED_TRANSCODING,
        FAILED_GENERATING,
        FAILED_POST_PROCESSING,
        FAILED,
        GENERATED_FROM_MANUAL_TRANSCRIPT,
        FAILED_MISSING_CONFIG,
        FAILED_BAD_AUTH
    }

    @NotNull
    public UUID getSignature() {
        return signature;
    }

    public void setSignature(UUID signature) {
        this.signature = signature;
    }

    // Stored as embedded rows in transcript_job_video_file keyed by transcript_job_id, with idx
    // holding each element's list position so that reloading restores the same order.
    @ElementCollection
    @JoinTable(
            name = "transcript_job_video_file",
            joinColumns = @JoinColumn(name = "transcript_job_id", nullable = false)
    )
    @OrderColumn(name = "idx", nullable = false)
    public List<TranscriptJobVideoFile> getVideoFiles() {
        return videoFiles;
    }

    public void setVideoFiles(List<TranscriptJobVideoFile> videoFiles) {
        this.videoFiles = videoFiles;
    }

    @Type(UuidUserType.class)
    public UUID getOriginalRecordingIdentifier() {
        return originalRecordingIdentifier;
    }

    public void setOriginalRecordingIdentifier(UUID originalRecordingIdentifier) {
        this.originalRecordingIdentifier = originalRecordingIdentifier;
    }

    public Long getOriginalVideoId() {
        return originalVideoId;
    }

    public void setOriginalVideoId(Long originalVideoId) {
        this.originalVideoId = originalVideoId;
    }

    public Long getOriginalClipId() {
        return originalClipId;
    }

    public void setOriginalClipId(Long originalClipId) {
        this.originalClipId = originalClipId;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(String requestParameters) {
        this.requestParameters = requestParameters;
    }

    @NotNull
    public TranscriptJobStatus getStatus() {
        return status;
    }

    public void setStatus(TranscriptJobStatus status) {
        this.status = status;
    }

    @NotNull
    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Instant completedAt) {
        this.completedAt = completedAt;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public Long getExportJobId() {
        return exportJobId;
    }

    public void setExportJobId(Long exportJobId) {
        this.exportJobId = exportJobId;
    }

    @NotNull
    public int getAudioStreamIndex() {
        return audioStreamIndex;
    }

    // Takes an Integer but stores an int, so passing null throws NullPointerException on unboxing.
    public void setAudioStreamIndex(Integer audioStreamIndex) {
        this.audioStreamIndex = audioStreamIndex;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @NotNull
    public Date getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Date startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    // Lazy one-to-one through transcript_file_id; it stays null until a file is linked, and
    // loading it needs an open session.
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "transcript_file_id")
    public TranscriptFile getTranscriptFile() {
        return transcriptFile;
    }

    public void setTranscriptFile(TranscriptFile transcriptFile) {
        this.transcriptFile = transcriptFile;
    }

    @Transient
    public String getMedia(){
        // Checks the sources in a fixed order: video id, then clip id, then recording identifier,
        // so when several are set only the first one found is used. With all three null the result
        // is "recording:null".
        if (originalVideoId != null) {
            return "video:" + originalVideoId;
        }
        else if (originalClipId != null) {
            return "clip:" + originalClipId;
        } else {
            return "recording:" + originalRecordingIdentifier;
        }
    }

    @Transient
    public double calculateOffsetForVideoWithIndex(int videoIndex) {
        // Valid indexes run from 0 to size-1, so on an empty list every index is rejected.
        if (videoIndex < 0 || videoIndex >= videoFiles.size()) {
            throw new IllegalArgumentException("Invalid video index: " + videoIndex);
        }
        // Sums the durations of the files before videoIndex: for durations 30.0, 45.5 and 20.0,
        // index 2 gives 75.5 and index 0 gives 0.0.
        return videoFiles.stream()
                .limit(videoIndex)
                .mapToDouble(TranscriptJobVideoFile::getDuration)
                .sum();
    }


    @Override
    public String toString() {
        // Leaves out metadata and transcriptFile; the other fields are printed one per
        // tab-indented line.
        return "TranscriptJob{" +
                "\n\tsignature=" + signature +
                ",\n\tvideoFiles=" + videoFiles +
                ",\n\toriginalVideoId=" + originalVideoId +
                ",\n\toriginalClipId=" + originalClipId +
                ",\n\toriginalRecordingIdentifier=" + originalRecordingIdentifier +
                ",\n\trequestParameters='" + requestParameters + '\'' +
                ",\n\tstatus=" + status +
                ",\n\tcreatedAt=" + createdAt +
                ",\n\tcompletedAt=" + completedAt +
                ",\n\terrorMessage='" + errorMessage + '\'' +
                ",\n\texportJobId=" + exportJobId +
                ",\n\taudioStreamIndex=" + audioStreamIndex +
                ",\n\tstartTimestamp=" + startTimestamp +
                "\n}";
    }

}
