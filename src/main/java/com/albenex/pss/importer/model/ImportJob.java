package com.albenex.pss.importer.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.Job;
import com.albenex.pss.manager.model.JobProgress;
import com.albenex.pss.manager.model.OwnedItem;
import com.albenex.pss.manager.model.ShareDetails;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(indexes = @Index(name = "import_job_signature_idx", columnList = "signature"))
public class ImportJob extends SerializableHibernateEntity implements OwnedItem, Job {

    public enum ImportJobState {
        PROCESSING, COMPLETED, FAILED, QUEUED, CANCELLED, DELETED, COMPLETING, POST_PROCESS_FAILED;
    }

    private static final long serialVersionUID = 7147677063487776965L;

    private PssUserOrGroup owner;

    /**
     * Source data path. Cannot be null.
     */
    private String sourcePath;

    /**
     * Alphanumeric signature of item.
     */
    private String signature;

    /**
     * Current state of ImportJob from a processing perspective.
     */
    private ImportJobState state = ImportJobState.QUEUED;

    /**
     * The creation timestamp for this import.
     */
    private Date jobCreationTimeStamp;

    /**
     * The completion timestamp for this import.
     */
    private Date jobCompletionTimeStamp;

    /**
     * The deletion timestamp for this import.
     */
    private Date jobDeletionTimeStamp;

    /**
     * List of media files associated with the ImportJob.
     */
    private List<ImportMediaFile> mediaFiles;

    /**
     * Error message associated with a failed ImportJob.
     */
    private String errorMessage;

    /**
     * Indicates whether import was automatically generated from an ImportProfile.
     */
    private boolean automatic;

    /**
     * Number of times import has been retried.
     */
    private int retries;

    /**
     * Timestamp for when this instance last failed.
     */
    private Date lastFailedTimeStamp;

    /**
     * Import profile associated with the job. If null, the profile no longer exists.
     */
    private ImportProfile profile;

    /**
     * Name of the import profile associated with the job.
     */
    private String profileName;

    /**
     * true if job is currently running (not persisted).
     */
    private boolean running;

    /**
     * Latest job progress values to be displayed in the UI.
     */
    private JobProgress progress = new JobProgress();

    /**
     * true if job failed space reservation.
     */
    private boolean failedSpaceReservation;

    /**
     * Default constructor required by Hibernate.
     */
    protected ImportJob() {
    }

    /**
     * Used to create a new ImportJob.
     *
     * @param sourcePath Local path to an individual file to import, or a ZIP archive.
     * @param owner      Owner of the import media files.
     */
    public ImportJob(String sourcePath, PssUserOrGroup owner) {
        this.sourcePath = sourcePath;
        this.owner = owner;
        // Creation time is fixed at construction time; the Hibernate constructor leaves it null
        // until the entity is loaded.
        this.jobCreationTimeStamp = DateUtil.getNow();
        this.mediaFiles = new ArrayList<>();
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    @Override
    public PssUserOrGroup getOwner() {
        return owner;
    }

    public void setOwner(PssUserOrGroup owner) {
        this.owner = owner;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getSourcePath() {
        return this.sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    @Column(length = 255)
    @NotNull
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @NotNull
    public ImportJobState getState() {
        return state;
    }

    public void setState(ImportJobState state) {
        this.state = state;
    }

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobCreationTimeStamp() {
        return this.jobCreationTimeStamp;
    }

    public void setJobCreationTimeStamp(Date jobCreationTimeStamp) {
        this.jobCreationTimeStamp = jobCreationTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobCompletionTimeStamp() {
        return this.jobCompletionTimeStamp;
    }

    public void setJobCompletionTimeStamp(Date jobCompletionTimeStamp) {
        this.jobCompletionTimeStamp = jobCompletionTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getJobDeletionTimeStamp() {
        return this.jobDeletionTimeStamp;
    }

    public void setJobDeletionTimeStamp(Date jobDeletionTimeStamp) {
        this.jobDeletionTimeStamp = jobDeletionTimeStamp;
    }

    /*
     * Hibernate annotations for full OneToMany relationship.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "import_id", nullable = false)
    @OrderColumn(name = "idx", nullable = false)
    public List<ImportMediaFile> getMediaFiles() {
        return this.mediaFiles;
    }

    public void setMediaFiles(List<ImportMediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    @Transient
    public static String generateSignature() {
        // Ten random alphanumeric characters, which fits the 255 character signature column.
        // Uniqueness is not enforced here; the signature index is not unique.
        return RandomStringUtils.secure().nextAlphanumeric(10);
    }

    @JdbcTypeCode(Types.CLOB)
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Transient
    public boolean isRunning() {
        // Not persisted, so it reads false after the job is reloaded.
        return running;
    }

    @Transient
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Transient
    public boolean isDeleted() {
        // A job counts as deleted once a deletion timestamp is set, whatever its state value is.
        return jobDeletionTimeStamp != null;
    }

    @Override
    @Transient
    public JobProgress getProgress() {
        return progress;
    }

    @Transient
    public boolean updateProgress(String message, int percentComplete) {
        return progress.update(message, percentComplete);
    }

    public boolean updateProgress(String message, int percentComplete, int count, int totalCount) {
        return progress.update(message, percentComplete, count, totalCount);
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastFailedTimeStamp() {
        return lastFailedTimeStamp;
    }

    public void setLastFailedTimeStamp(Date lastFailedTimeStamp) {
        this.lastFailedTimeStamp = lastFailedTimeStamp;
    }

    /**
     * @return Map of shares and corresponding ShareDetails
     */
    @Override
    @Transient
    public Map<PssUserOrGroup, ShareDetails> getShares() {
        // Import jobs are never shared, so callers must handle a null map.
        return null;
    }

    /**
     * @return Current relationship of logged-in user to object.
     */
    @Override
    @Transient
    public int getUserRelationship() {
        // Always returns 0, whoever the logged-in user is.
        return 0;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "profile_id", nullable = true)
    public ImportProfile getProfile() {
        return profile;
    }

    public void setProfile(ImportProfile profile) {
        this.profile = profile;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @Transient
    public boolean hasFailedSpaceReservation() {
        return failedSpaceReservation;
    }

    public void setFailedSpaceReservation(boolean failedSpaceReservation) {
        this.failedSpaceReservation = failedSpaceReservation;
    }
}
