package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.JobProgress;

import java.util.Date;

/**
 * Web API JSON for the export.
 */
public class ExportAdto {

    public ExportJob.ExportJobState state;
    public String errorMessage;
    public ExportSimulatedRunAdto log;
    public Long id;
    public String signature;
    public String description;
    public String createdBy;
    public UserNameAdto owner;
    public String profileName;
    public Date created;
    public Date completed;
    public Date deleted;
    public int percentComplete;
    public String statusMessage;
    public String downloadFilename;
    /** What the caller may do with the export (ExportAllowedActions.asString()). */
    public String allowedActions;

    public ExportAdto() {
    }

    /**
     * The export job as the web client lists it. The logic is taken for the callers' sake; all
     * shown values come from the job itself.
     */
    public ExportAdto(ExportJob job, String allowedActions, Logic logic) {
        this.id = job.getId();
        this.signature = job.getSignature();
        this.description = job.getDescription();
        this.createdBy = job.getCreatedBy();
        this.owner = UserNameAdto.convert(job.getOwner());
        this.profileName = job.getProfile() == null ? null : job.getProfile().getName();
        this.state = job.getState();
        this.errorMessage = job.getErrorMessage();
        this.created = job.getJobCreationTimeStamp();
        this.completed = job.getJobCompletionTimeStamp();
        this.deleted = job.getJobDeletionTimeStamp();
        JobProgress progress = job.getProgress();
        if (progress != null) {
            this.percentComplete = progress.getPercentComplete();
            this.statusMessage = progress.getStatusMessage();
        }
        this.downloadFilename = job.getDownloadFilename();
        this.allowedActions = allowedActions;
    }
}
