/*
 * JPA entity that records one image-analysis scan of a VideoFile: its state, when it was created
 * and processed, any error text and the uploaded file name. The mapping annotations sit on the
 * getters, and ImageScan_ gives the matching metamodel for typed criteria queries.
 */
package com.albenex.pss.manager.model.imageanalysis;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.VideoFile;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.time.Instant;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The composite index on state and then creation time suits queries that pick scans in one state
 * and order or bound them by created_at.
 */
@Entity
@Table(
        indexes = {
                @Index(name = "image_scan_state_created_idx", columnList = "image_scan_state,created_at")
        }
)
public class ImageScan extends SerializableHibernateEntity {
    private static final long serialVersionUID = -3181336634816260903L;

    // Lifecycle states of a scan; FAILED is the only state that stateSummary pairs with
    // errorMessage.
    public enum ImageScanState {
        PENDING,
        PROCESSING,
        PROCESSED,
        FAILED,
    }

    private VideoFile imageFile;
    private ImageScanState imageScanState;
    private Instant createdAt;
    private Instant processedAt;
    private String errorMessage;
    private String uploadFilename;

    // Lazily loaded link to the scanned file, stored in the non-null column video_file_id.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "video_file_id", nullable = false)
    public VideoFile getImageFile() {
        return imageFile;
    }

    public void setImageFile(VideoFile imageFile) {
        this.imageFile = imageFile;
    }

    // Bean Validation rejects a scan with no state, and stateSummary also depends on the state
    // being set.
    @NotNull
    public ImageScanState getImageScanState() {
        return imageScanState;
    }

    public void setImageScanState(ImageScanState imageScanState) {
        this.imageScanState = imageScanState;
    }

    @NotNull
    public Instant getCreatedAt() {
        return createdAt;
    }


    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getProcessedAt() {
        return processedAt;
    }

    public void setProcessedAt(Instant processedAt) {
        this.processedAt = processedAt;
    }

    // Mapped as a CLOB, so the error text is not bounded by a VARCHAR length.
    @JdbcTypeCode(Types.CLOB)
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getUploadFilename() {
        return uploadFilename;
    }

    public void setUploadFilename(String uploadFilename) {
        this.uploadFilename = uploadFilename;
    }

    // Not persisted. Returns the state name and adds the error for failures: FAILED with the error
    // "timeout" gives "FAILED (timeout)" and PROCESSED gives "PROCESSED"; a FAILED scan with no
    // message shows "FAILED (null)".
    @Transient
    public String stateSummary() {
        return getImageScanState().equals(ImageScanState.FAILED) ? "%s (%s)".formatted(getImageScanState().name(), getErrorMessage()) :
                getImageScanState().name();
    }

    // Leaves out imageFile, so printing a scan never dereferences the lazy association.
    @Override
    public String toString() {
        return "ImageScan{" +
                "id=" + this.id +
                ", imageScanState=" + this.imageScanState +
                ", createdAt=" + this.createdAt +
                ", processedAt=" + this.processedAt +
                ", errorMessage='" + this.errorMessage + '\'' +
                ", uploadFilename='" + this.uploadFilename + '\'' +
                '}';
    }
}
