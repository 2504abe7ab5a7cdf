/*
 * Carries one redaction project between the web API and its clients. The static from method reads
 * a loaded project, reduces each related entity to its id, folds REDACTED_CLONED into REDACTED,
 * and then sets progress and owner, which the constructor does not take. The project URL and the
 * incident label come from the caller, not from the project. A client that creates a project fills
 * only a few fields, so the rest arrive null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for an automatic redaction project. Clients send it (with incidentId,
 * originalIncidentClipId, projectName and optionally owner) to create a project; the server sends
 * it back, filled in, in feeds and on incident clips.
 */
@Schema(description = "An automatic redaction project for an incident clip.")
public class RedactionProjectAdto {

    @Schema(description = "Unique identifier of the redaction project.")
    public Long id;

    @Schema(description = "Identifier of the project at the redaction service; null until the service has accepted it.")
    public String projectId;

    @Schema(description = "Name of the project.")
    public String projectName;

    @Schema(description = "Identifier of the incident the redacted clip belongs to.")
    public Long incidentId;

    @Schema(description = "Identifier of the incident clip being redacted.")
    public Long originalIncidentClipId;

    @Schema(description = "Identifier of the clip composed for the redaction service, if any.")
    public Long composedClipId;

    @Schema(description = "Identifier of the clip produced by the latest render, if any.")
    public Long latestRedactedClipId;

    @Schema(description = "Stage the project has reached.")
    public ProjectStatus projectStatus;

    @Schema(description = "Address at which the user can edit the project at the redaction service.")
    public String calipsaProjectUrl;

    @Schema(description = "Label of the incident, from the configured label field.")
    public String incidentLabel;

    /**
     * Only from sets this; an object built with the constructor alone leaves it null.
     */
    @Schema(description = "Progress of the active analysis or render, if one is running.")
    public Integer progress;

    /**
     * Set by from as a name-only user form, and null when the project has no owner.
     */
    @Schema(description = "Owner of the project; when creating a project, defaults to the caller.")
    public UserNameAdto owner;

    public RedactionProjectAdto() {
    }

    /**
     * Copies only the arguments given, so progress and owner stay null unless the caller sets them
     * afterwards.
     */
    public RedactionProjectAdto(Long id, String projectId, String projectName, Long incidentId,
            Long originalIncidentClipId, Long composedClipId, Long latestRedactedClipId,
            ProjectStatus projectStatus, String calipsaProjectUrl, String incidentLabel) {
        this.id = id;
        this.projectId = projectId;
        this.projectName = projectName;
        this.incidentId = incidentId;
        this.originalIncidentClipId = originalIncidentClipId;
        this.composedClipId = composedClipId;
        this.latestRedactedClipId = latestRedactedClipId;
        this.projectStatus = projectStatus;
        this.calipsaProjectUrl = calipsaProjectUrl;
        this.incidentLabel = incidentLabel;
    }

    /**
     * Builds the full DTO from an initialised project (incident, clips, latest render and owner
     * loaded). REDACTED_CLONED is reported as REDACTED, as it is on incident clips.
     */
    public static RedactionProjectAdto from(RedactionProject project, String calipsaProjectUrl, String incidentLabel) {
        // Either a missing render or a render with no redacted clip yet gives a null
        // latestRedactedClipId rather than a failed lookup.
        RedactionProjectRender latestRender = project.getLatestRender();
        Long latestRedactedClipId = (latestRender != null && latestRender.getRedactedClip() != null)
                ? latestRender.getRedactedClip().getId()
                : null;
        // A project stored as REDACTED_CLONED is sent as REDACTED, so clients see one redacted
        // state; every other status, null included, passes through unchanged.
        ProjectStatus status = project.getProjectStatus() == ProjectStatus.REDACTED_CLONED
                ? ProjectStatus.REDACTED
                : project.getProjectStatus();
        // Each relation becomes its id, or null when unset: a project with no composed clip yields
        // composedClipId null while the other ids are still filled.
        RedactionProjectAdto result = new RedactionProjectAdto(project.getId(), project.getProjectId(),
                project.getProjectName(),
                project.getIncident() != null ? project.getIncident().getId() : null,
                project.getOriginalClip() != null ? project.getOriginalClip().getId() : null,
                project.getComposedClip() != null ? project.getComposedClip().getId() : null,
                latestRedactedClipId, status, calipsaProjectUrl, incidentLabel);
        // Set after construction because the constructor has no parameters for progress or owner.
        result.progress = project.getProgress();
        result.owner = project.getOwner() != null ? new UserNameAdto(project.getOwner()) : null;
        return result;
    }
}
