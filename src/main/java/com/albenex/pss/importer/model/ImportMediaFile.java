package com.albenex.pss.importer.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

import java.sql.Types;

/**
 * One file of an {@link ImportJob} (table import_media_file; the job owns the import_id link and
 * the list order): the path it came from, the media file made from it and the original kept when
 * it was converted, how it was converted, its antivirus result and its state.
 */
@Entity
@Table(name = "import_media_file")
public class ImportMediaFile extends SerializableHibernateEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Stored by ordinal (AddMediaFileAntivirusResult fills old rows with NO_ANTIVIRUS), so constants
     * are only ever added at the end.
     */
    public enum AntivirusResult {
        NO_ANTIVIRUS,
        NOT_SCANNED,
        PASSED,
        FAILED
    }

    /**
     * Where the file is in its import; the names follow ImportJob's states.
     */
    public enum ImportMediaFileState {
        PROCESSING,
        COMPLETED,
        FAILED
    }

    private String path;
    private VideoFile videoFile;
    private OriginalFile originalFile;
    private MediaFileConversionInfo conversionInfo = new MediaFileConversionInfo();
    private AntivirusResult antivirusResult = AntivirusResult.NO_ANTIVIRUS;
    private ImportMediaFileState state = ImportMediaFileState.PROCESSING;
    private String errorMessage;

    public ImportMediaFile() {
    }

    public ImportMediaFile(String path, VideoFile videoFile) {
        this.path = path;
        this.videoFile = videoFile;
    }

    /** path of the file within the import source */
    @JdbcTypeCode(Types.CLOB)
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "media_file_id")
    public VideoFile getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "original_file_id", nullable = true)
    public OriginalFile getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(OriginalFile originalFile) {
        this.originalFile = originalFile;
    }

    @Type(MediaFileConversionInfoUserType.class)
    @Column(name = "conversion_info")
    public MediaFileConversionInfo getConversionInfo() {
        return conversionInfo;
    }

    public void setConversionInfo(MediaFileConversionInfo conversionInfo) {
        this.conversionInfo = conversionInfo;
    }

    @Column(name = "antivirus_result")
    public AntivirusResult getAntivirusResult() {
        return antivirusResult;
    }

    public void setAntivirusResult(AntivirusResult antivirusResult) {
        this.antivirusResult = antivirusResult;
    }

    public ImportMediaFileState getState() {
        return state;
    }

    public void setState(ImportMediaFileState state) {
        this.state = state;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "ImportMediaFile{" + getId() + " " + path + " " + state + "}";
    }
}
