/*
 * Exposes the dock controller saved-search REST endpoints by specialising the generic
 * SavedSearchResource base with dock-controller entity, DTO and repository types. The
 * package-private overrides give the base its instances, audit template types, edit permission and
 * repository class. Each public endpoint adds JAX-RS routing, a permission annotation and OpenAPI
 * documentation, then passes its arguments unchanged to the matching super method. The only
 * dock-specific logic maps a subscription filter onto a DockControllerStatusFilter to produce its
 * audit string.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.savedsearch.DockControllersSavedSearchAuditTemplateTypes;
import com.albenex.pss.manager.audit.savedsearch.SavedSearchAuditTemplateTypes;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DockControllerSavedSearch;
import com.albenex.pss.manager.model.DockControllerStatusFilter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.repositories.DockControllerSavedSearchRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerFieldPermGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSavedSearchCategoryAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * The five type arguments bind the base to the saved-search entity, its DTO, the subscription DTO
 * that getFilterAuditString receives as the filter, the category DTO and the permission-group DTO.
 */
@Tag(name = "Docks")
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")})
@Controller
public class DockControllersSavedSearchResource extends SavedSearchResource<DockControllerSavedSearch,
        DockControllerSavedSearchAdto, DockControllersResource.DockControllersSubscriptionAdto,
        DockControllerSavedSearchCategoryAdto, DockControllerFieldPermGroupAdto> {
    // Injected through the constructor and handed back by getAuditTemplateTypes; it is kept here
    // because the base constructor does not receive it.
    private final DockControllersSavedSearchAuditTemplateTypes auditTemplateTypes;

    // Constructor injection for the Spring controller: three collaborators go to the base, and the
    // dock-specific audit template types stay in this subclass.
    public DockControllersSavedSearchResource(AuditLogger auditLogger,
                                              DockControllersSavedSearchAuditTemplateTypes auditTemplateTypes,
                                              EntityRepositoryFactory entityRepositoryFactory,
                                              PssResourceContext pssResourceContext) {
        super(auditLogger, entityRepositoryFactory, pssResourceContext);
        this.auditTemplateTypes = auditTemplateTypes;
    }

    // The base cannot construct its generic type parameters itself because of type erasure, so
    // these factory overrides supply fresh dock-controller instances.
    @Override
    DockControllerSavedSearch createSavedSearchInstance() {
        return new DockControllerSavedSearch();
    }

    @Override
    DockControllerSavedSearchCategoryAdto createSavedSearchCategoryAdtoInstance() {
        return new DockControllerSavedSearchCategoryAdto();
    }

    @Override
    DockControllerSavedSearchAdto createSavedSearchAdtoInstance() {
        return new DockControllerSavedSearchAdto();
    }

    // Wraps the custom-field permission group in the dock-specific DTO so the generic code can
    // return the concrete type.
    @Override
    DockControllerFieldPermGroupAdto createFieldPermGroupAdtoInstance(CustomField.FieldPermGroup fieldPermGroup) {
        return new DockControllerFieldPermGroupAdto(fieldPermGroup);
    }

    @Override
    SavedSearchAuditTemplateTypes getAuditTemplateTypes() {
        return auditTemplateTypes;
    }

    // The saved-search edit permission for dock controllers; the same constant guards the reorder
    // and edit endpoints below.
    @Override
    PssPermission getEditPermission() {
        return PssPermission.DOCK_CONTROLLER_EDIT_SAVED_SEARCH;
    }

    // A Class token is returned rather than an instance, so the repository can be looked up by
    // type, for example through the EntityRepositoryFactory handed to the base.
    @Override
    Class<DockControllerSavedSearchRepository> getEntityRepositoryClass() {
        return DockControllerSavedSearchRepository.class;
    }

    // The permission annotation lists both the create and the edit saved-search permissions,
    // unlike the other endpoints, which each name a single permission.
    @GET
    @Path("/permissionGroups")
    @PssPermissionRequired({PssPermission.DOCK_CONTROLLER_CREATE_SAVED_SEARCH,
            PssPermission.DOCK_CONTROLLER_EDIT_SAVED_SEARCH})
    @Operation(
            summary = "Retrieve available permission groups for saved searches",
            description = "Returns a list of permission groups that can be assigned to dock controller saved searches.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Permission groups retrieved successfully",
                            content = @Content(mediaType = "application/json",
                                    array = @ArraySchema(schema = @Schema(implementation = DockControllerFieldPermGroupAdto.class)))),
                    @ApiResponse(responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403",
                            description = "Insufficient permissions to retrieve permission groups")
            }
    )
    @Override
    public List<DockControllerFieldPermGroupAdto> getPermissionGroups() {
        // The body only delegates; the override exists so the dock-specific path, permissions and
        // documentation attach to this method.
        return super.getPermissionGroups();
    }

    // GET on /categorised needs only the use permission; the editAll flag is documented as
    // widening the result for users who also hold edit permission.
    @GET
    @Path("/categorised")
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLER_USE_SAVED_SEARCH)
    @Operation(
            summary = "Retrieve all saved searches organised by category",
            description = "Returns all dock controller saved searches grouped by their categories. " +
                    "Use editAll=true to include all searches if you have edit permission.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Categorised saved searches retrieved successfully",
                            content = @Content(mediaType = "application/json",
                                    array = @ArraySchema(schema = @Schema(implementation = DockControllerSavedSearchCategoryAdto.class)))),
                    @ApiResponse(responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403",
                            description = "Insufficient permissions to retrieve saved searches")
            }
    )
    @Override
    public List<DockControllerSavedSearchCategoryAdto> getCategorisedSavedSearches(
            @Parameter(description = "If true and user has edit permission, returns all searches regardless of permission group")
            @QueryParam("editAll") Boolean editAll) {
        // editAll is a boxed Boolean, so it is null when the query parameter is absent, and that
        // null is passed to the base unchanged.
        return super.getCategorisedSavedSearches(editAll);
    }

    // Shares the /categorised path with the GET above but is routed by HTTP method; the request
    // body list gives the new category order.
    @PUT
    @Path("/categorised")
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLER_EDIT_SAVED_SEARCH)
    @Operation(
            summary = "Reorder saved search categories",
            description = "Updates the order of saved search categories based on the provided list.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Categories reordered successfully"),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403",
                            description = "Insufficient permissions to reorder categories")
            }
    )
    @Override
    public void reorderCategories(
            @Parameter(description = "List of categories in the desired order")
            List<DockControllerSavedSearchCategoryAdto> newOrder) {
        super.reorderCategories(newOrder);
    }

    // The \d+ pattern means only all-digit IDs match, so a request such as /abc or /-1 never
    // reaches this method.
    @GET
    @Path("/{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLER_USE_SAVED_SEARCH)
    @Operation(
            summary = "Retrieve a specific saved search",
            description = "Returns the details of a specific dock controller saved search by its ID.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Saved search retrieved successfully",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = DockControllerSavedSearchAdto.class))),
                    @ApiResponse(responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403",
                            description = "Insufficient permissions to retrieve the saved search"),
                    @ApiResponse(responseCode = "404", description = "Saved search not found")
            }
    )
    @Override
    public DockControllerSavedSearchAdto getSavedSearch(
            @Parameter(description = "The ID of the saved search to retrieve") @PathParam("searchId") long searchId) {
        return super.getSavedSearch(searchId);
    }

    // No @Path, so creation is a POST to the resource's own root path.
    @POST
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLER_CREATE_SAVED_SEARCH)
    @Operation(
            summary = "Create a new saved search.",
            description = "Creates a new dock controller saved search with the specified name, category, permission group, and filter criteria.",
            responses = {
                    @ApiResponse(
                            responseCode = "200", description = "Saved search created successfully.",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = DockControllerSavedSearchAdto.class))
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "The data provided was invalid or a search with the same name already exists."),
                    @ApiResponse(responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403",
                            description = "Insufficient permissions to create a saved search.")
            }
    )
    @Override
    public DockControllerSavedSearchAdto createSavedSearch(
            @Parameter(
                    schema = @Schema(implementation = DockControllerSavedSearchAdto.class),
                    description = "The saved search to create."
            )
            DockControllerSavedSearchAdto savedSearchDto) {
        return super.createSavedSearch(savedSearchDto);
    }

    // Same numeric path as the GET but under the edit permission; the ID comes from the path while
    // the new values come from the body.
    @PUT
    @Path("/{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLER_EDIT_SAVED_SEARCH)
    @Operation(
            summary = "Update an existing saved search",
            description = "Updates the name, category, permission group, position, or filter criteria of an existing dock controller saved search.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Saved search updated successfully",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(implementation = DockControllerSavedSearchAdto.class))),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403",
                            description = "Insufficient permissions to update the saved search"),
                    @ApiResponse(responseCode = "404", description = "Saved search not found")
            }
    )
    @Override
    public DockControllerSavedSearchAdto editSavedSearch(
            @Parameter(description = "The ID of the saved search to update") @PathParam("searchId") long searchId,
            @Parameter(schema = @Schema(implementation = DockControllerSavedSearchAdto.class),
                    description = "The updated saved search data") DockControllerSavedSearchAdto savedSearchDto) {
        return super.editSavedSearch(searchId, savedSearchDto);
    }

    // The path has no leading slash, which JAX-RS treats the same as "/{searchId:\\d+}"; deletion
    // has its own permission, separate from edit.
    @DELETE
    @Path("{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.DOCK_CONTROLLER_DELETE_SAVED_SEARCH)
    @Operation(
            summary = "Delete a saved search",
            description = "Permanently deletes an dock controller saved search by its ID.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Saved search deleted successfully"),
                    @ApiResponse(responseCode = "401",
                            description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403",
                            description = "Insufficient permissions to delete the saved search"),
                    @ApiResponse(responseCode = "404", description = "Saved search not found")
            }
    )
    @Override
    public void deleteSavedSearch(
            @Parameter(description = "The ID of the saved search to delete") @PathParam("searchId") long searchId) {
        super.deleteSavedSearch(searchId);
    }

    // The filter is the top level DTO from the dock controllers resource. It only shares
    // structure with DockControllerStatusFilter, so a new filter is built from it
    // rather than trying to recast it, which gives a clearer mapping.
    @Override
    String getFilterAuditString(DockControllersResource.DockControllersSubscriptionAdto filter) {
        // Each array field becomes a List, or stays null when absent, and names also go through
        // the inherited sanitizeDeviceName. localOnly is the inverse of includeRemote with null
        // counted as false: includeRemote null or false gives localOnly true, and true gives
        // false, while includeRemote itself is passed through unchanged. For example serial
        // {"A","B"} becomes ["A","B"].
        DockControllerStatusFilter.Builder builder =
                new DockControllerStatusFilter.Builder()
                        .setNames(filter.name != null ? sanitizeDeviceName(Arrays.stream(filter.name).toList()) :
                                null)
                        .setSerials(filter.serial != null ? Arrays.stream(filter.serial).toList() : null)
                        .setSoftwareVersions(filter.softwareVersions != null ?
                                Arrays.stream(filter.softwareVersions).toList() :
                                null)
                        .setConfigStatus(filter.configStatus)
                        .setConnected(filter.connected)
                        .setLocalOnly((filter.includeRemote == null || !filter.includeRemote))
                        .setIncludeRemote(filter.includeRemote)
                        .setFamily(filter.family)
                        .setDockTags(filter.dockTags != null ? Arrays.stream(filter.dockTags).toList() : null);
        // The builder formats the audit text; nothing here persists the filter.
        return builder.createAuditString();
    }
}
