/*
 * Endpoints that act on a single redaction project whose id is fixed when the sub-resource is
 * created. Each endpoint loads the project through the redaction logic, rejects a missing project,
 * checks the project status and then delegates the actual work back to that logic. Retry answers a
 * wrong status with an error, while both cancel endpoints only log a wrong status and return
 * normally, so clients get no error in that case. The timestamp endpoint is hidden from the
 * OpenAPI output and has no status check.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import org.apache.cxf.jaxrs.model.wadl.Description;

/**
 * Lists the two API-key schemes for the OpenAPI description. The class-level permission annotation
 * names three redaction permissions that apply to every endpoint here.
 */
@SecurityRequirements({
        @SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")
})
@PssPermissionRequired({PssPermission.INCIDENTCLIP_REDACT_NEW, PssPermission.INCIDENTCLIP_REDACT_EXISTING, PssPermission.INCIDENTCLIP_REDACT_CLONED})
public class RedactionProjectResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();

    // Set once in the constructor. Each endpoint reloads the project by this id, so a status
    // change between requests is always seen.
    private final long redactionProjectId;

    protected RedactionProjectResource(PssResourceContext resourceContext,
                                       long redactionProjectId){
        super(resourceContext);
        this.redactionProjectId = redactionProjectId;
    }

    @PUT
    @Path("retry")
    @Description("Retries creating the redaction project")
    @io.swagger.v3.oas.annotations.Operation(
            summary = "Retries creating the redaction project.",
            description = "Retries creating the redaction project.",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            responseCode = "200",
                            description = "Retried creating the redaction project successfully."
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "The data provided was invalid"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."
                    ),
                    @ApiResponse(
                            responseCode = "403",
                            description = "The authentication credentials provided has insufficient permissions create a redaction project"
                    )
            })
    public void retryCreatingRedactionProject(){
        // The project is reloaded on every call, so the status checks below use current state.
        RedactionProject redactionProject = getLogic().calipsaRedactionLogic().getRedactionProjectById(redactionProjectId);

        if (redactionProject == null) {
            throw notFound("Redaction project not found");
        }

        // This check runs before the status check so that a deleted project with an existing
        // render gets the specific "errorCannotRedactOverRenderWithDeletedProject" error. A
        // deleted project without a render falls through and is rejected below as not being in an
        // error state.
        if (redactionProject.getProjectStatus().equals(ProjectStatus.DELETED) && Objects.nonNull(redactionProject.getLatestRender())) {
            throw new PssWebApplicationException("errorCannotRedactOverRenderWithDeletedProject");
        }

        // Retry is allowed only from ANALYSIS_ERROR. Every other status is a 400.
        if (redactionProject.getProjectStatus() != ProjectStatus.ANALYSIS_ERROR) {
            throw badRequest(  "Redaction project is not in an error state");
        }

        // The project is handed to the logic as loaded, and no audit session is passed.
        getLogic().calipsaRedactionLogic().tryToRestartCalipsaProjectWithoutProjectId(redactionProject);

    }

    @PUT
    @Path("cancel-analysis")
    @Description("Cancels the analysis of the redaction project. This will result in the deletion of the project.")
    @io.swagger.v3.oas.annotations.Operation(
            summary = "Cancels the analysis of the redaction project.",
            description = "Cancels the analysis of the redaction project. This will result in the deletion of the project.",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            responseCode = "200",
                            description = "Analysis of the redaction project was cancelled successfully."
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "The data provided was invalid"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."
                    ),
                    @ApiResponse(
                            responseCode = "403",
                            description = "The authentication credentials provided has insufficient permissions to cancel the analysis of the redaction project"
                    )
            })
    public void cancelAnalysis(){
        RedactionProject redactionProject = getLogic().calipsaRedactionLogic().getRedactionProjectById(redactionProjectId);

        if (redactionProject == null) {
            throw notFound("Redaction project not found");
        }

        // Cancellation is allowed from COMPOSING, PROCESSING or ANALYSIS_ERROR. Any other status
        // is only logged and the method returns, so the client sees success and nothing changes.
        if (redactionProject.getProjectStatus() != ProjectStatus.COMPOSING && redactionProject.getProjectStatus() != ProjectStatus.PROCESSING && redactionProject.getProjectStatus() != ProjectStatus.ANALYSIS_ERROR) {
            LOG.info("Redaction project is in an incompatible state for cancellation of analysis : " + redactionProject.getProjectStatus());
            return;
        }

        // The audit session is passed here, unlike in the retry and render-cancel calls.
        getLogic().calipsaRedactionLogic().cancelProjectAnalysis(redactionProject, getAuditSession());
    }

    @PUT
    @Path("cancel-render")
    @Description("Cancels the rendering of the redaction project.")
    @io.swagger.v3.oas.annotations.Operation(
            summary = "Cancels the rendering of the redaction project.",
            description = "Cancels the rendering of the redaction project.",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                            responseCode = "200",
                            description = "Rendering of the redaction project was cancelled successfully."
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "The data provided was invalid"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."
                    ),
                    @ApiResponse(
                            responseCode = "403",
                            description = "The authentication credentials provided has insufficient permissions to cancel the rendering of the redaction project"
                    )
            })
    public void cancelRender(){
        RedactionProject redactionProject = getLogic().calipsaRedactionLogic().getRedactionProjectById(redactionProjectId);

        if (redactionProject == null) {
            throw notFound("Redaction project not found");
        }

        // Only RENDERING and EXPORT_ERROR can be cancelled. Other statuses are logged and return
        // normally without an error.
        if (redactionProject.getProjectStatus() != ProjectStatus.RENDERING && redactionProject.getProjectStatus() != ProjectStatus.EXPORT_ERROR) {
            LOG.info("Redaction project is in an incompatible state for cancellation of render : " + redactionProject.getProjectStatus());
            return;
        }

        // Called without an audit session, unlike cancelAnalysis.
        getLogic().calipsaRedactionLogic().cancelProjectRender(redactionProject);
    }

    @POST
    @Path("update-timestamp")
    @Hidden
    public void updateRedactionProjectLastVisitedTimestamp(){
        RedactionProject redactionProject = getLogic().calipsaRedactionLogic().getRedactionProjectById(redactionProjectId);

        if (redactionProject == null) {
            // A missing project yields a plain 400 with the id in the message, unlike the other
            // endpoints here, which use notFound.
            throw new WebApplicationException("Could not update the last visited timestamp for redaction project with id:" + redactionProjectId, Response.Status.BAD_REQUEST);
        }

        // There is no status check, so a project in any status gets its last-accessed timestamp
        // updated.
        getLogic().calipsaRedactionLogic().updateProjectLastAccessedTimestamp(redactionProject);
    }
}
