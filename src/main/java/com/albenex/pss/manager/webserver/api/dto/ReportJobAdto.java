/*
 * Snapshots a report job for the web API, together with the actions the caller may take on it. The
 * constructor copies every field from the job, including the stored generation percent and
 * message. createStatus builds the same snapshot and then replaces those two with the progress a
 * running generation reports. equals compares every field, while hashCode uses only four of them,
 * and toString gives a short label.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;

import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;

/**
 * Web API JSON for a report job: what it reports on, its state and progress, and what the caller
 * may do with it. Feeds send it again as the job progresses.
 */
public class ReportJobAdto {

    public Long id;
    public String name;
    public String notes;
    public ReportType type;
    public LocalDate startDate;
    public LocalDate endDate;
    public ReportJob.ReportStatus status;
    public Date creationTime;
    public Date generationStartTime;
    public Date generationEndTime;
    public String signature;
    public Long size;
    public String availableFormats;
    public Long scheduledReportId;
    public Integer percentComplete;
    public String statusMessage;
    public String allowedActions;

    public ReportJobAdto() {
    }

    public ReportJobAdto(ReportJob job, String allowedActions) {
        this.id = job.getId();
        this.name = job.getName();
        this.notes = job.getNotes();
        this.type = job.getType();
        this.startDate = job.getStartDate();
        this.endDate = job.getEndDate();
        this.status = job.getStatus();
        this.creationTime = job.getCreationTime();
        this.generationStartTime = job.getGenerationStartTime();
        this.generationEndTime = job.getGenerationEndTime();
        this.signature = job.getSignature();
        this.size = job.getSize();
        this.availableFormats = job.getAvailableFormats();
        this.scheduledReportId = job.getScheduledReportId();
        // Both come from the job's stored generation values; createStatus may replace them with
        // live ones.
        this.percentComplete = job.getGenerationPercent();
        this.statusMessage = job.getGenerationStatusMsg();
        this.allowedActions = allowedActions;
    }

    /** The job with the progress a running generation reports. */
    public static ReportJobAdto createStatus(ReportJob job, Integer percentComplete, String message, String allowedActions) {
        // Built through the constructor first, so every other field matches the job. The two
        // assignments then overwrite, even with null: a null percentComplete clears the stored
        // percent.
        ReportJobAdto adto = new ReportJobAdto(job, allowedActions);
        adto.percentComplete = percentComplete;
        adto.statusMessage = message;
        return adto;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class comparison means an instance of a subclass is never equal to a plain
        // ReportJobAdto.
        if (o == null || getClass() != o.getClass()) return false;
        ReportJobAdto that = (ReportJobAdto) o;
        // Every field takes part, so two snapshots of the same job that differ only in, for
        // example, notes or allowedActions are not equal.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(notes, that.notes)
            && type == that.type && Objects.equals(startDate, that.startDate) && Objects.equals(endDate, that.endDate)
            && status == that.status && Objects.equals(creationTime, that.creationTime)
            && Objects.equals(generationStartTime, that.generationStartTime)
            && Objects.equals(generationEndTime, that.generationEndTime) && Objects.equals(signature, that.signature)
            && Objects.equals(size, that.size) && Objects.equals(availableFormats, that.availableFormats)
            && Objects.equals(scheduledReportId, that.scheduledReportId)
            && Objects.equals(percentComplete, that.percentComplete) && Objects.equals(statusMessage, that.statusMessage)
            && Objects.equals(allowedActions, that.allowedActions);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal objects still hash alike.
        // Snapshots of one job with the same status and progress share a hash even when other
        // fields differ.
        return Objects.hash(id, status, percentComplete, statusMessage);
    }

    @Override
    public String toString() {
        // The percent suffix appears only when it is set: id 7 at 40 gives "ReportJob#7 <status>
        // 40%", and with a null percent the label ends after the status.
        return "ReportJob#" + id + " " + status + (percentComplete == null ? "" : " " + percentComplete + "%");
    }
}
