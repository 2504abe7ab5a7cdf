/*
 * Turns a CalipsaProject report into an immutable snapshot in the server's terms.
 * analysisUpdateFromUpdatedProject clamps the stage's progress to 0-100, scales it through the
 * matching CalipsaRedactionProgressStage into an overall percentage, and maps the status text
 * through statusFor.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionProgressStage;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;

/**
 * The analysis state of a project taken from the Calipsa service's report, in the server's terms.
 */
public class AnalysisUpdate {
    private final String projectId;
    private final ProjectStatus status;
    private final int progress;
    private final String webUrl;

    public AnalysisUpdate(String projectId, ProjectStatus status, int progress, String webUrl) {
        this.projectId = projectId;
        this.status = status;
        this.progress = progress;
        this.webUrl = webUrl;
    }

    public static AnalysisUpdate analysisUpdateFromUpdatedProject(CalipsaProject project) {
        // A null progress counts as 0, and out-of-range values are clamped: 150 becomes 100 and -5
        // becomes 0.
        int stageProgress = project.progress == null ? 0 : Math.max(0, Math.min(100, project.progress));
        int overall = stageProgress;
        if (project.stage != null) {
            try {
                // valueOf needs the exact constant name, so a stage in other letter case or an
                // unknown stage throws IllegalArgumentException; overall then stays the clamped
                // stage progress.
                overall = CalipsaRedactionProgressStage.valueOf(project.stage).getOverallProgress(stageProgress);
            } catch (IllegalArgumentException e) {
                // unknown stage: keep the stage's own progress
            }
        }
        return new AnalysisUpdate(project.projectID, statusFor(project.status), overall, project.webUrl);
    }

    /**
     * The server's status for the service's status text ("processing"/"analysing",
     * "ready"/"completed" and "error"/"failed"); anything else counts as still processing.
     */
    public static ProjectStatus statusFor(String status) {
        if (status == null) {
            return ProjectStatus.PROCESSING;
        }
        // Matching is on the lower-cased text, so "READY" or "Failed" map like their lower-case
        // forms, and "deleted" maps to DELETED.
        return switch (status.toLowerCase()) {
            case "ready", "completed", "analysed", "analyzed" -> ProjectStatus.READY;
            case "error", "failed" -> ProjectStatus.ANALYSIS_ERROR;
            case "deleted" -> ProjectStatus.DELETED;
            default -> ProjectStatus.PROCESSING;
        };
    }

    public String getProjectId() {
        return projectId;
    }

    public ProjectStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public String toString() {
        return "AnalysisUpdate{" + projectId + " " + status + " " + progress + "%}";
    }
}
