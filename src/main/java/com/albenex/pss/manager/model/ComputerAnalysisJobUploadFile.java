/*
 * Persists one row for each pairing of a computer analysis job with a video file. The row holds
 * how far that file's upload has got and the error text when it fails. Both links are required by
 * their join columns.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.JdbcTypeCode;

import java.sql.Types;

/**
 * One video file of a computer analysis job and the state of its upload to the analysis service
 * (table computer_analysis_job_video_file).
 */
@Entity
@Table(name = "computer_analysis_job_video_file")
public class ComputerAnalysisJobUploadFile extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    /**
     * These are stored by position (see getState), so reordering the constants or adding one
     * anywhere but at the end changes the meaning of rows already saved.
     */
    public enum UploadState {
        FAILED, UPLOADED, UPLOADING;
    }

    private ComputerAnalysisJob job;
    private VideoFile file;
    private UploadState state;
    private String errorMessage;

    /**
     * The persistence provider needs this constructor to build instances when it loads rows.
     */
    protected ComputerAnalysisJobUploadFile() {
    }

    /**
     * Leaves state and errorMessage null until their setters are called.
     */
    public ComputerAnalysisJobUploadFile(ComputerAnalysisJob job, VideoFile file) {
        this.job = job;
        this.file = file;
    }

    @ManyToOne
    @JoinColumn(name = "job_id", nullable = false)
    public ComputerAnalysisJob getJob() { return job; }
    public void setJob(ComputerAnalysisJob job) { this.job = job; }

    @ManyToOne
    @JoinColumn(name = "video_file_id", nullable = false)
    public VideoFile getFile() { return file; }
    public void setFile(VideoFile file) { this.file = file; }

    @Enumerated(EnumType.ORDINAL)
    public UploadState getState() { return state; }
    public void setState(UploadState state) { this.state = state; }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
