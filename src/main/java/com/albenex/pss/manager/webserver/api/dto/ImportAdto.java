/*
 * Flattens an ImportJob into JSON fields in one constructor pass: plain values are copied, the
 * owner becomes a UserNameAdto, and the job's progress is split into a percentage and a message.
 * The caller supplies the allowed-actions string and decides whether the detailed fields are
 * filled. The job must not be null, since its getters are called without a check.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.model.JobProgress;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * Web API JSON for an asset import job: where it imports from, who owns it, its state and
 * progress, and what the caller may do with it. The detailed form, used for a single job, adds the
 * failure and retry detail that lists leave out.
 */
@Schema(description = "An asset import job.")
public class ImportAdto {

    @Schema(description = "Unique identifier of the import job.")
    public Long id;

    @Schema(description = "Signature identifying the job to the importer.")
    public String signature;

    @Schema(description = "Path the assets are imported from.")
    public String sourcePath;

    @Schema(description = "Owner of the job.")
    public UserNameAdto owner;

    @Schema(description = "State of the job.")
    public ImportJob.ImportJobState state;

    @Schema(description = "True while the importer is working on the job.")
    public boolean running;

    @Schema(description = "True if the job was started by an import profile rather than a user.")
    public boolean automatic;

    @Schema(description = "Name of the import profile the job follows, if any.")
    public String profileName;

    @Schema(description = "Time the job was created.")
    public Date creationTime;

    @Schema(description = "Time the job finished, if it has.")
    public Date completionTime;

    @Schema(description = "Progress of the job, from 0 to 100.")
    public Integer percentComplete;

    @Schema(description = "Message describing the current stage of the job.")
    public String statusMessage;

    @Schema(description = "Reason the job failed; only in the detailed form.")
    public String errorMessage;

    @Schema(description = "Number of times the job has been retried; only in the detailed form.")
    public Integer retries;

    @Schema(description = "Time of the last failure; only in the detailed form.")
    public Date lastFailedTime;

    @Schema(description = "True if the job failed because space could not be reserved; only in the detailed form.")
    public Boolean failedSpaceReservation;

    @Schema(description = "Actions the caller may perform on the job.")
    public String allowedActions;

    public ImportAdto() {
    }

    public ImportAdto(ImportJob job, String allowedActions, boolean detailed) {
        this.id = job.getId();
        this.signature = job.getSignature();
        this.sourcePath = job.getSourcePath();
        // A job with no owner gives a null owner rather than a wrapper around null.
        this.owner = job.getOwner() != null ? new UserNameAdto(job.getOwner()) : null;
        this.state = job.getState();
        this.running = job.isRunning();
        this.automatic = job.isAutomatic();
        this.profileName = job.getProfileName();
        this.creationTime = job.getJobCreationTimeStamp();
        this.completionTime = job.getJobCompletionTimeStamp();
        // Without a progress record, percentComplete and statusMessage stay null; percentComplete
        // is an Integer, so here it stays null instead of reading as 0.
        JobProgress progress = job.getProgress();
        if (progress != null) {
            this.percentComplete = progress.getPercentComplete();
            this.statusMessage = progress.getStatusMessage();
        }
        // Passed through unchanged; this class neither computes nor checks it.
        this.allowedActions = allowedActions;
        // Only the detailed form fills these four fields; in list rows they stay null, and their
        // boxed types are what let retries and failedSpaceReservation be null instead of 0 and
        // false.
        if (detailed) {
            this.errorMessage = job.getErrorMessage();
            this.retries = job.getRetries();
            this.lastFailedTime = job.getLastFailedTimeStamp();
            this.failedSpaceReservation = job.hasFailedSpaceReservation();
        }
    }
}
