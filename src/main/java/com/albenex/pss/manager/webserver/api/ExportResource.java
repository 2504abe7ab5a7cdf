/*
 * Serves one export job, chosen by exportId, through REST calls that read its details, delete it,
 * retry it, set its state, download its file, reach its anonymous share URLs and subscribe to feed
 * updates for it. Most handlers load the job in a read-only context and pass it through
 * getAllowedActionsForVisibleExport, which gives 404 for a missing job, before checking the one
 * action they need and answering 403 if it is not allowed. Changes to the job go to the export
 * logic only after that context is closed. Updates that move a job to SUCCEEDED or FAILED are also
 * written to the audit log. Download skips these checks and leaves access control to the download
 * service.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ExportAllowedActions;
import com.albenex.pss.manager.logic.export.DownloadExportResult;
import com.albenex.pss.manager.logic.export.DownloadExportService;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.lock.LockException;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Closeable;
import java.io.IOException;

/**
 * The class-level annotation lists the three export-manage permissions, while rights on this
 * particular export are checked per request through ExportAllowedActions.
 */
@PssPermissionRequired({PssPermission.EXPORT_MANAGE_ALL, PssPermission.EXPORT_MANAGE_OWN, PssPermission.EXPORT_MANAGE_SUPERVISED})
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
public class ExportResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();

    // Fixed for the life of this sub-resource; every handler looks the job up again by this id, so
    // each request sees current database state.
    private final long exportId;
    // Used only by doAuditUpdatedExportJob.
    private final AuditLogger auditLogger;

    public ExportResource(final PssResourceContext ctxt, final long exportId, final AuditLogger auditLogger) {
        super(ctxt);
        this.exportId = exportId;
        this.auditLogger = auditLogger;
    }

    @GET
    @Operation(
        summary = "Retrieve the details of a specific export.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Retrieved the details of the export",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = ExportAdto.class))),
            @ApiResponse(
                responseCode = "400",
                description = "The data provided was invalid"),
            @ApiResponse(
                responseCode = "401",
                description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(
                responseCode = "403",
                description = "The authentication credentials provided has insufficient permissions to retrieve the export"),
            @ApiResponse(
                responseCode = "404",
                description = "The export does not exist"),
        }
    )
    public ExportAdto getExport() {
        // The DTO is built while the read-only context is still open, and try-with-resources
        // closes the context on return or on any thrown status.
        try (final var ctxt = getLogic().getReadOnlyContext()) {
            var exportJob = ctxt.db.exportJobs.findWithJoins(exportId);

            // A null job turns into 404 inside the helper, so the visibility check that can give
            // 403 only runs for an export that exists.
            var allowedActions = getAllowedActionsForVisibleExport(exportJob);
            if (!allowedActions.isVisible()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            return new ExportAdto(exportJob, allowedActions.asString(), getLogic());
        }
    }

    @POST
    @Path("delete")
    @Operation(
        summary = "Delete the export.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Delete the export."),
            @ApiResponse(
                responseCode = "401",
                description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(
                responseCode = "403",
                description = "The authentication credentials provided has insufficient permissions to delete the export"),
            @ApiResponse(
                responseCode = "404",
                description = "The export does not exist"),
        }
    )
    public void deleteExport() {
        ExportJob exportJob;
        // The permission check runs in a read-only context that is closed before the delete, so
        // the write happens outside it.
        try (final var ctxt = getLogic().getReadOnlyContext()) {
            exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
            if (!getAllowedActionsForVisibleExport(exportJob).canDelete()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }

        try {
            getLogic().exportLogic().deleteExportJob(exportJob, getAuditSession());
        } catch (LockException e) {
            throw new PssWebApplicationException("exportUnableToDelete");
        }
    }

    @POST
    @Path("retry")
    @Operation(
        summary = "Retry the export.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Retry the export."),
            @ApiResponse(
                responseCode = "401",
                description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(
                responseCode = "403",
                description = "The authentication credentials provided has insufficient permissions to retry the export"),
            @ApiResponse(
                responseCode = "404",
                description = "The export does not exist"),
        }
    )
    public void retryExport() {
        ExportJob exportJob;
        // Same pattern as delete: find and check in a read-only context, then act once it is
        // closed.
        try (final var ctxt = getLogic().getReadOnlyContext()) {
            exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
            if (!getAllowedActionsForVisibleExport(exportJob).canRetry()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }
        getLogic().exportLogic().retryExportJob(exportJob, getAuditSession(), false);
    }

    @PUT
    @Path("update")
    @Operation(
        summary = "Update the export.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Export was updated."),
            @ApiResponse(
                responseCode = "400",
                description = "Invalid request."),
            @ApiResponse(
                responseCode = "401",
                description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(
                responseCode = "403",
                description = "The authentication credentials provided has insufficient permissions to update the export"),
            @ApiResponse(
                responseCode = "404",
                description = "The export does not exist"),
        }
    )
    public void updateExport(ExportAdto exportAdto) {
        // A missing body is rejected with 400 before any database lookup.
        if (exportAdto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        ExportJob exportJob;
        try (final var ctxt = getLogic().getReadOnlyContext()) {
            exportJob = ctxt.db.exportJobs.findWithJoins(exportId);

            if (!getAllowedActionsForVisibleExport(exportJob).canUpdate()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }

        // Only these four target states are applied. Any other state in the body, such as QUEUED,
        // is ignored, and the call returns success with the job unchanged.
        if (exportAdto.state == ExportJob.ExportJobState.SUCCEEDED
                || exportAdto.state == ExportJob.ExportJobState.FAILED
                || exportAdto.state == ExportJob.ExportJobState.UPLOADING
                || exportAdto.state == ExportJob.ExportJobState.AWAITING_CONFIRMATION) {

            updateExportJob(exportJob, exportAdto.state, exportAdto.errorMessage);
        }
    }

    private void updateExportJob(ExportJob exportJob, ExportJob.ExportJobState state, String errorMessage) {
        // Only a job that is still QUEUED, UPLOADING or AWAITING_CONFIRMATION can change. For
        // example, a job already SUCCEEDED that is asked to become FAILED gets 400, so finished
        // jobs stay as they are.
        if (exportJob.getState() != ExportJob.ExportJobState.QUEUED
                && exportJob.getState() != ExportJob.ExportJobState.UPLOADING
                && exportJob.getState() != ExportJob.ExportJobState.AWAITING_CONFIRMATION) {

            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        exportJob.setState(state);
        // The completion time is stamped only when the new state is SUCCEEDED or FAILED, not when
        // the job moves to UPLOADING or AWAITING_CONFIRMATION.
        if (state == ExportJob.ExportJobState.SUCCEEDED || state == ExportJob.ExportJobState.FAILED) {
            exportJob.setJobCompletionTimeStamp(DateUtil.getNow());
        }
        // The error text is stored only for FAILED with a non-null message. A message sent with
        // SUCCEEDED is dropped, and FAILED without a message keeps any earlier error text.
        if (state == ExportJob.ExportJobState.FAILED && errorMessage != null) {
            exportJob.setErrorMessage(errorMessage);
        }

        // The job is saved before it is audited, so if the save throws, no audit entry is written.
        getLogic().exportLogic().updateExportJob(exportJob, getAuditSession());

        doAuditUpdatedExportJob(state, exportJob, errorMessage);
    }

    private void doAuditUpdatedExportJob(ExportJob.ExportJobState state, ExportJob exportJob, String errorMessage) {
        // Moves to intermediate states such as UPLOADING are saved but not audited.
        if (state != ExportJob.ExportJobState.SUCCEEDED && state != ExportJob.ExportJobState.FAILED) {
            return;
        }

        var auditEntryBuilder = new AuditEntryBuilder()
            .withAuditSession(getAuditSession())
            .withAffectedExportJob(exportJob);
        if (state == ExportJob.ExportJobState.SUCCEEDED) {
            auditLogger.log(auditEntryBuilder, AuditTemplateType.EXPORT_COMPLETE, exportJob.getDescription());
        } else {
            // The failure entry passes the request's errorMessage, which may be null even when an
            // earlier message is still stored on the job.
            auditLogger.log(auditEntryBuilder, AuditTemplateType.EXPORT_FAILED, exportJob.getDescription(), errorMessage);
        }
    }

    // With anon = true, requests without credentials can reach this method. The check for this
    // export happens inside downloadExportService.execute, which is given the password, the export
    // id, the visit and the audit session.
    @GET
    @PssPermissionRequired(anon = true)
    @Path("download")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Operation(
        summary = "Download the export.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Export download started. File type depends on export and its configuration. Normal file types are MP4 and ZIP."),
            @ApiResponse(
                responseCode = "400",
                description = "Invalid request."),
            @ApiResponse(
                responseCode = "401",
                description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(
                responseCode = "403",
                description = "The authentication credentials provided has insufficient permissions to download the export"),
            @ApiResponse(
                responseCode = "404",
                description = "The export does not exist"),
        }
    )
    public Response downloadExport(@QueryParam("password") String password) {
        DownloadExportService downloadExportService = getLogic().exportLogic().downloadExportService();
        // These two values let the finally block tell a failed download that opened a file apart
        // from one that succeeded or never opened a file.
        DownloadExportResult downloadExportResult = null;
        boolean downloadExportSuccessful = false;
        try {
            downloadExportResult = downloadExportService.execute(password, exportId, getVisit(), getAuditSession());
            // The export file is wrapped in a hashing stream tied to the HTTP response and sent
            // under the attachment name the service chose.
            final Response response = createFileDownloadResponse(
                getLogic().downloadLogic().createHashingStream(
                    getResourceContext().getHttpResponse(),
                    downloadExportResult.file()
                ),
                downloadExportResult.attachmentName(),
                null
            );
            // This is set only after the response is fully built, so any exception before this
            // point leaves the file to be closed in finally.
            downloadExportSuccessful = true;
            return response;
        } catch (WebApplicationException e) {
            // A status thrown by the service, such as 403 or 404, is sent back as a
            // failed-download response with the same code instead of being passed on as an
            // exception.
            return createFailedFileDownloadResponse(e.getResponse().getStatus());
        } catch (FileStoreLockException e) {
            LOG.warn("Cannot lock export job for download");
            // Failing to lock the export in the file store is reported as 503.
            return createFailedFileDownloadResponse(Response.Status.SERVICE_UNAVAILABLE);
        } catch (IOException e) {
            LOG.error(e, "Error downloading export");
            return createFailedFileDownloadResponse(Response.Status.INTERNAL_SERVER_ERROR);
        } finally {
            // On success the file is left open for the response to stream. On failure it is closed
            // here, but only if one was opened and it is Closeable.
            if (!downloadExportSuccessful && downloadExportResult != null && downloadExportResult.file() instanceof Closeable closeable) {
                IoUtil.close(closeable);
            }
        }
    }

    // Having a path but no HTTP method annotation makes this a JAX-RS sub-resource locator. It is
    // hidden from the OpenAPI docs and hands out the resource only after the job passes the
    // anonymous-share check.
    @Path("accessUrls")
    @Hidden
    public ExportAccessUrlsResource getAccessUrls() {
        try (final var ctxt = getLogic().getReadOnlyContext()) {
            var exportJob = ctxt.db.exportJobs.findWithJoins(exportId);

            if (!getAllowedActionsForVisibleExport(exportJob).canAccessAnonymousShares()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }

            return new ExportAccessUrlsResource(getResourceContext(), exportJob);
        }
    }

    @POST
    @Path("subscribe")
    @Operation(
        summary = "Creates a subscription request to return data on this export job and its updates via a feed.",
        responses = {
            @ApiResponse(
                responseCode = "200", description = "Subscription request created.",
                content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,
                    schema = @Schema(implementation = CreateSubscriptionResponseAdto.class)
                )
            ),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token")
        }
    )
    public CreateSubscriptionResponseAdto subscribe(final ExportsResource.ExportSubscriptionAdto data) {
        // A missing body fails at once through noData().
        if (data == null) throw noData();

        var controller = getFeedController(data.feedId);
        // Verify permission
        try (final var ctxt = getLogic().getReadOnlyContext()) {
            var exportJob = ctxt.db.exportJobs.findWithJoins(exportId);
            // Subscribing needs only visibility, not any of the modify rights.
            if (!getAllowedActionsForVisibleExport(exportJob).isVisible()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }

        // The filter limits the subscription to this one export, and includeCompletedAuto is
        // switched on for it.
        ExportJobFilter filter = new ExportJobFilter();
        filter.exportId = exportId;
        filter.includeCompletedAuto = true;
        // FeedLogicSubscription.create passes in the token that the ExportJobSubscription is built
        // with, together with the controller, filter, logic and visit of this request.
        ExportJobSubscription subscription = FeedLogicSubscription.create(
            token -> new ExportJobSubscription(
                token,
                controller,
                filter,
                getLogic(),
                getVisit(),
                true,
                null));
        // The subscription is added to the controller before its id is returned, so the client can
        // use the id on that feed right away.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Every permission-checked handler goes through here, so a missing export always gives 404
    // before any 403. Allowed actions are worked out for the current visit.
    private ExportAllowedActions getAllowedActionsForVisibleExport(ExportJob export) {
        if (export == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        return new ExportAllowedActions(export, getVisit());
    }
}
