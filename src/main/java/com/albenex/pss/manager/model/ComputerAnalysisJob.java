/*
 * Tracks one analysis request for an incident's video over a time span, through its states to an
 * error text or a result. The constructor turns the given video files, in order, into upload rows
 * that point back to the job. Cascading with orphan removal ties those rows' life to the job, so
 * callers change the files through getUploadFiles rather than saving rows themselves. A new job
 * starts QUEUED under a fresh random signature, and its progress lives only in memory.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import org.hibernate.annotations.JdbcTypeCode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A computer analysis (tracking) job run by the cloud analysis service on a span of video files.
 * Table computer_analysis_job; its files are rows of computer_analysis_job_video_file
 * (ComputerAnalysisJobUploadFile), each with the state of its upload. The analysis result is the
 * service's JSON as text (analysis_result, db/upgrade/AddComputerAnalysisData).
 */
@Entity
public class ComputerAnalysisJob extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    /**
     * For example, QUEUED is stored as 2 and CANCELLED as 8. Inserting a constant before QUEUED
     * would make old QUEUED rows read as a different state.
     */
    public enum AnalysisState {
        ANALYSING, FAILED, QUEUED, READY, SUCCEEDED, TRANSCODING, UPLOADED, UPLOADING,
        // Stored by ordinal: new states go at the end.
        CANCELLED, DELETED;
    }

    /**
     * Also stored by ordinal: PERSON_TRACKING is 0, FULL_BODY_TRACKING 1 and VULCAN_TRACKING 2, so
     * new types must be appended.
     */
    public enum AnalysisType {
        PERSON_TRACKING, FULL_BODY_TRACKING, VULCAN_TRACKING;
    }

    /**
     * A loaded job gets its stored value through setSignature, so the random value matters only
     * for new jobs. The column is unique.
     */
    private UUID signature = UUID.randomUUID();
    private AnalysisType type;
    private AnalysisState state = AnalysisState.QUEUED;
    private Incident incident;
    private Date startTimeStamp;
    private Date endTimeStamp;
    private boolean requiresTranscoding;
    private String errorMessage;
    private String analysisResult;
    private List<ComputerAnalysisJobUploadFile> uploadFiles = new ArrayList<>();
    private transient JobProgress progress = new JobProgress();

    protected ComputerAnalysisJob() {
    }

    /**
     * The list is only read. Its order becomes the order of the upload rows, and an empty list
     * gives a job with no files.
     */
    public ComputerAnalysisJob(AnalysisType type, Incident incident, List<VideoFile> videoFiles, Date startTimeStamp, Date endTimeStamp, boolean requiresTranscoding) {
        this.type = type;
        this.incident = incident;
        this.startTimeStamp = startTimeStamp;
        this.endTimeStamp = endTimeStamp;
        this.requiresTranscoding = requiresTranscoding;
        for (VideoFile videoFile : videoFiles) {
            uploadFiles.add(new ComputerAnalysisJobUploadFile(this, videoFile));
        }
    }

    @Column(nullable = false, unique = true)
    public UUID getSignature() { return signature; }
    public void setSignature(UUID signature) { this.signature = signature; }

    @Enumerated(EnumType.ORDINAL)
    public AnalysisType getType() { return type; }
    public void setType(AnalysisType type) { this.type = type; }

    @Enumerated(EnumType.ORDINAL)
    @Column(nullable = false)
    public AnalysisState getState() { return state; }
    public void setState(AnalysisState state) { this.state = state; }

    /**
     * The join column allows null, so a job may exist without an incident.
     */
    @ManyToOne
    @JoinColumn(name = "incident_id")
    public Incident getIncident() { return incident; }
    public void setIncident(Incident incident) { this.incident = incident; }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getStartTimeStamp() { return startTimeStamp; }
    public void setStartTimeStamp(Date startTimeStamp) { this.startTimeStamp = startTimeStamp; }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getEndTimeStamp() { return endTimeStamp; }
    public void setEndTimeStamp(Date endTimeStamp) { this.endTimeStamp = endTimeStamp; }

    public boolean getRequiresTranscoding() { return requiresTranscoding; }
    public void setRequiresTranscoding(boolean requiresTranscoding) { this.requiresTranscoding = requiresTranscoding; }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    @JdbcTypeCode(Types.CLOB)
    public String getAnalysisResult() { return analysisResult; }
    public void setAnalysisResult(String analysisResult) { this.analysisResult = analysisResult; }

    /**
     * Saving or deleting the job saves or deletes its rows, and a row removed from this list is
     * deleted on flush. Rows load in id order.
     */
    @OneToMany(mappedBy = "job", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    public List<ComputerAnalysisJobUploadFile> getUploadFiles() { return uploadFiles; }
    public void setUploadFiles(List<ComputerAnalysisJobUploadFile> uploadFiles) { this.uploadFiles = uploadFiles; }

    /** The files of the job in order. */
    @Transient
    public List<VideoFile> getVideoFiles() {
        // Builds a new list on each call, so changing it leaves the job's files untouched.
        List<VideoFile> files = new ArrayList<>();
        for (ComputerAnalysisJobUploadFile uploadFile : uploadFiles) {
            files.add(uploadFile.getFile());
        }
        return files;
    }

    /** Progress of the running step; not stored. */
    @Transient
    public JobProgress getProgress() {
        // Only a deserialised job gets here with null. New and Hibernate-loaded instances run the
        // field initialiser, but deserialised ones do not.
        if (progress == null) {
            progress = new JobProgress();
        }
        return progress;
    }
}
