package com.albenex.pss.manager.logic.calipsa.model;

import java.util.Date;

/**
 * An export (render) of a redaction project as the Calipsa service reports it.
 */
public class ExportUpdate {
    public String exportID;
    public String projectID;
    /** the service's status text: e.g. "queued", "rendering", "completed", "failed" */
    public String status;
    public Integer progress;
    public Date exportStartedTimestamp;
    /** where the rendered video can be fetched once completed */
    public String downloadUrl;

    public String getExportID() {
        return exportID;
    }

    public String getProjectID() {
        return projectID;
    }

    public Date getExportStartedTimestamp() {
        return exportStartedTimestamp == null ? new Date(0) : exportStartedTimestamp;
    }

    public boolean isCompleted() {
        return "completed".equalsIgnoreCase(status);
    }

    public boolean isFailed() {
        return "failed".equalsIgnoreCase(status) || "error".equalsIgnoreCase(status);
    }

    @Override
    public String toString() {
        return "ExportUpdate{" + exportID + " of " + projectID + " " + status + "}";
    }
}
