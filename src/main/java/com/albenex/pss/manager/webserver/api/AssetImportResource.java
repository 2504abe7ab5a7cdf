/*
 * Serves one import job, chosen by the id given at construction, over REST: reading it, deleting
 * it and subscribing to feed updates about it. Each endpoint first rejects the call through
 * forbidden() when the asset-import feature is off. It then loads the job in a read-only context
 * and asks getAllowedActionsForJob what the current visit may do with it, which also turns an
 * unknown id into 404. Reads build their response inside that context, while delete and subscribe
 * close it before doing their write or registering the subscription.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ImportAllowedActions;
import com.albenex.pss.manager.model.ImportJobFilter;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired({PssPermission.ASSET_IMPORT_MANAGE_ALL, PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED,
        PssPermission.ASSET_IMPORT_MANAGE_OWN, PssPermission.ASSET_IMPORT})
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
public class AssetImportResource extends PssSubResource {
    // Id of the import job that every endpoint of this instance acts on.
    private final long id;

    protected AssetImportResource(PssResourceContext resourceContext, long id) {
        super(resourceContext);
        this.id = id;
    }

    @GET
    @Operation(summary= "Returns an import job for the given id.",
        responses = {
            @ApiResponse(responseCode = "200", description = "An import job",
                content = @Content(mediaType = MediaType.APPLICATION_JSON,
                        schema = @Schema(implementation = ImportAdto.class))),
            @ApiResponse(responseCode = "400", description = "Incomplete request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid session token"),
            @ApiResponse(responseCode = "404", description = "Specified import job does not exist")
        })
    public ImportAdto getImport() {
        // The feature check comes before any database access, so with the feature off even a
        // nonexistent id is rejected here rather than with 404.
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        }

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ImportJob job = ctxt.db.importJobs.findWithJoins(id);
            // A null job throws NOT_FOUND inside this call before visibility is checked, so an
            // unknown id gives 404 while an existing but hidden job gives 403.
            ImportAllowedActions allowedActions = getAllowedActionsForJob(job);
            if (!allowedActions.isVisible()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            // The response is built inside the try block, so the job is converted while its
            // context is still open; the allowed actions are passed as a string for the client.
            return new ImportAdto(job, allowedActions.asString(), true);
        }
    }

    @POST
    @Path("delete")
    @Hidden
    @PssPermissionRequired({PssPermission.ASSET_IMPORT_MANAGE_ALL, PssPermission.ASSET_IMPORT_MANAGE_SUPERVISED,
            PssPermission.ASSET_IMPORT_MANAGE_OWN})
    public void deleteImport() {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        }

        ImportJob job;
        // Only the permission check runs in the read-only context; the loaded job is carried out
        // of the block, and the delete runs after the context is closed.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            job = ctxt.db.importJobs.findWithJoins(id);
            if (!getAllowedActionsForJob(job).canDelete()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }
        // Deletion is recorded against the caller's audit session.
        getLogic().importLogic().deleteJob(job, getAuditSession());
    }

    // Shared by all three endpoints: a missing job becomes 404 here, otherwise the rights are
    // computed from the job and the current visit.
    private ImportAllowedActions getAllowedActionsForJob(ImportJob job) {
        if (job == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return new ImportAllowedActions(job, getVisit());
    }

    @POST
    @Path("subscribe")
    @Hidden
    public CreateSubscriptionResponseAdto subscribe(AssetImportsResource.AssetImportSubscriptionAdto data) {
        if (!PssOptionalFeature.hasAssetImport()) {
            throw forbidden();
        }
        if (data == null) {
            throw noData();
        }
        // The feed controller is looked up from the caller's feed id before the job is checked, so
        // a bad feed id fails before any database access.
        FeedController controller = getFeedController(data.feedId);
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ImportJob job = ctxt.db.importJobs.findWithJoins(id);
            if (!getAllowedActionsForJob(job).isVisible()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
        }
        // Limits the subscription to this one job id, with visibility worked out from the current
        // visit.
        ImportJobFilter filter = new ImportJobFilter();
        filter.id = id;
        filter.setVisibility(true, false, false, getVisit());
        // create supplies the token for the new subscription, which keeps the controller, filter,
        // logic, visit and requested page size for later feed updates.
        AssetImportsResource.AssetImportJobSubscription subscription = FeedLogicSubscription.create(token ->
                new AssetImportsResource.AssetImportJobSubscription(token, controller, filter, getLogic(), getVisit(), true, false, data.pageSize));
        // Registered only after the visibility check passed, and the new subscription id is
        // returned so the client can follow it.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }
}
