/*
 * Binds the generic saved-search resource to devices. The package-private overrides give the base
 * class device entity, DTO, category and permission-group instances, along with the audit template
 * types, the edit permission and the repository class. Each public endpoint calls straight through
 * to the superclass method of the same name. It is overridden only to attach device permissions,
 * the path, the HTTP method and OpenAPI documentation. getFilterAuditString copies a filter DTO
 * into a DeviceFilter builder, passing names, operators, locations and groups through the sanitize
 * helpers, and returns the builder's audit text.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.savedsearch.DevicesSavedSearchAuditTemplateTypes;
import com.albenex.pss.manager.audit.savedsearch.SavedSearchAuditTemplateTypes;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DeviceFilter;
import com.albenex.pss.manager.model.DeviceSavedSearch;
import com.albenex.pss.manager.model.FirmwareFilter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.repositories.DeviceSavedSearchRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.webserver.api.dto.DeviceFieldPermGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.device.DeviceFilterAdto;
import com.albenex.pss.manager.webserver.api.dto.device.DeviceSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.device.DeviceSavedSearchCategoryAdto;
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

import java.util.List;

import org.springframework.stereotype.Controller;

/**
 * This places the endpoints under the Devices tag. Listing two separate requirements documents
 * either API-key scheme as acceptable for every operation here.
 */
@Tag(name = "Devices")
@SecurityRequirements({
	@SecurityRequirement(name = "Api-Key-Basic"),
	@SecurityRequirement(name = "Api-Key-Digest")
})
@Controller
public class DevicesSavedSearchResource
extends SavedSearchResource<DeviceSavedSearch, DeviceSavedSearchAdto, DeviceFilterAdto, DeviceSavedSearchCategoryAdto, DeviceFieldPermGroupAdto> {
	// Injected through the constructor and handed to the base class through getAuditTemplateTypes,
	// because the superclass constructor does not take it.
	private final DevicesSavedSearchAuditTemplateTypes auditTemplateTypes;

	public DevicesSavedSearchResource(AuditLogger auditLogger,
									  DevicesSavedSearchAuditTemplateTypes auditTemplateTypes,
									  EntityRepositoryFactory entityRepositoryFactory,
									  PssResourceContext pssResourceContext) {
		// The superclass receives the shared audit logger, repository factory and resource
		// context. Only the device-specific template types stay in this class.
		super(auditLogger, entityRepositoryFactory, pssResourceContext);

		this.auditTemplateTypes = auditTemplateTypes;
	}

	// The generic base cannot construct its type parameters itself, so it relies on this factory
	// override and the ones below to create concrete device instances.
	@Override
	DeviceSavedSearch createSavedSearchInstance() {
		return new DeviceSavedSearch();
	}

	@Override
	DeviceSavedSearchCategoryAdto createSavedSearchCategoryAdtoInstance() {
		return new DeviceSavedSearchCategoryAdto();
	}

	@Override
	DeviceSavedSearchAdto createSavedSearchAdtoInstance() {
		return new DeviceSavedSearchAdto();
	}

	// Wraps a custom-field permission group in its device DTO. The group passed in is the only
	// input.
	@Override
	DeviceFieldPermGroupAdto createFieldPermGroupAdtoInstance(CustomField.FieldPermGroup fieldPermGroup) {
		return new DeviceFieldPermGroupAdto(fieldPermGroup);
	}

	@Override
	SavedSearchAuditTemplateTypes getAuditTemplateTypes() {
		return auditTemplateTypes;
	}

	// Names the edit permission for device saved searches. It matches the permission on the
	// reorder and edit endpoints below.
	@Override
	PssPermission getEditPermission() {
		return PssPermission.DEVICE_EDIT_SAVED_SEARCH;
	}

	// A class token, because the base class cannot obtain the repository type from its erased
	// generic parameters.
	@Override
	Class<DeviceSavedSearchRepository> getEntityRepositoryClass() {
		return DeviceSavedSearchRepository.class;
	}

	// The annotation lists both the create and the edit permission. The group list comes unchanged
	// from the base implementation.
	@Override
	@Operation(
		summary = "Retrieve available permission groups for saved searches",
		description = "Returns a list of permission groups that can be assigned to device saved searches.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Permission groups retrieved successfully",
						 content = @Content(mediaType = "application/json",
											array = @ArraySchema(schema = @Schema(implementation = DeviceFieldPermGroupAdto.class)))),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve permission groups")
		}
	)
	@Path("/permissionGroups")
	@GET
	@PssPermissionRequired({PssPermission.DEVICE_CREATE_SAVED_SEARCH, PssPermission.DEVICE_EDIT_SAVED_SEARCH})
	public List<DeviceFieldPermGroupAdto> getPermissionGroups() {
		return super.getPermissionGroups();
	}

	// editAll is a boxed Boolean, so an omitted query parameter arrives as null and is passed to
	// the base unchanged rather than defaulting to false.
	@Override
	@Operation(
		summary = "Retrieve all saved searches organised by category",
		description = "Returns all device saved searches grouped by their categories. Use editAll=true to include all searches if you have edit permission.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Categorised saved searches retrieved successfully",
						 content = @Content(mediaType = "application/json",
											array = @ArraySchema(schema = @Schema(implementation = DeviceSavedSearchCategoryAdto.class)))),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve saved searches")
		}
	)
	@Path("/categorised")
	@GET
	@PssPermissionRequired({PssPermission.DEVICE_USE_SAVED_SEARCH})
	public List<DeviceSavedSearchCategoryAdto> getCategorisedSavedSearches(
		@Parameter(description = "If true and user has edit permission, returns all searches regardless of permission group")
		@QueryParam("editAll")
		Boolean editAll) {
		return super.getCategorisedSavedSearches(editAll);
	}

	// Shares the /categorised path with the GET above and is told apart only by its HTTP method.
	// The body is the full category list in the desired order.
	@Override
	@Operation(
		summary = "Reorder saved search categories",
		description = "Updates the order of saved search categories based on the provided list.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Categories reordered successfully"),
			@ApiResponse(responseCode = "400", description = "The data provided was invalid"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to reorder categories")
		}
	)
	@Path("/categorised")
	@PUT
	@PssPermissionRequired({PssPermission.DEVICE_EDIT_SAVED_SEARCH})
	public void reorderCategories(
		@Parameter(description = "List of categories in the desired order")
		List<DeviceSavedSearchCategoryAdto> newOrder) {
		super.reorderCategories(newOrder);
	}

	// The \d+ pattern matches only digit-only IDs. A path such as /abc does not route to this
	// method, and a numeric match is converted to long by JAX-RS.
	@Override
	@Operation(
		summary = "Retrieve a specific saved search",
		description = "Returns the details of a specific device saved search by its ID.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Saved search retrieved successfully",
						 content = @Content(mediaType = "application/json", schema = @Schema(implementation = DeviceSavedSearchAdto.class))),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve the saved search"),
			@ApiResponse(responseCode = "404", description = "Saved search not found")
		}
	)
	@Path("/{searchId:\\d+}")
	@GET
	@PssPermissionRequired({PssPermission.DEVICE_USE_SAVED_SEARCH})
	public DeviceSavedSearchAdto getSavedSearch(
		@Parameter(description = "The ID of the saved search to retrieve")
		@PathParam("searchId")
		long searchId) {
		return super.getSavedSearch(searchId);
	}

	// Has no @Path, so it answers POST on the resource root. Creation needs only the create
	// permission, not the edit permission.
	@Override
	@Operation(
		summary = "Create a new saved search.",
		description = "Creates a new device saved search with the specified name, category, permission group, and filter criteria.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Saved search created successfully.",
						 content = @Content(mediaType = "application/json", schema = @Schema(implementation = DeviceSavedSearchAdto.class))),
			@ApiResponse(responseCode = "400", description = "The data provided was invalid or a search with the same name already exists."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to create a saved search.")
		}
	)
	@POST
	@PssPermissionRequired({PssPermission.DEVICE_CREATE_SAVED_SEARCH})
	public DeviceSavedSearchAdto createSavedSearch(
		@Parameter(
			schema = @Schema(implementation = DeviceSavedSearchAdto.class),
			description = "The saved search to create."
		)
		DeviceSavedSearchAdto savedSearchDto) {
		return super.createSavedSearch(savedSearchDto);
	}

	// The ID comes from the path and the new content from the body. Both are forwarded together,
	// so the base decides how they combine.
	@Override
	@Operation(
		summary = "Update an existing saved search",
		description = "Updates the name, category, permission group, position, or filter criteria of an existing device saved search.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Saved search updated successfully",
						 content = @Content(mediaType = "application/json", schema = @Schema(implementation = DeviceSavedSearchAdto.class))),
			@ApiResponse(responseCode = "400", description = "The data provided was invalid"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to update the saved search"),
			@ApiResponse(responseCode = "404", description = "Saved search not found")
		}
	)
	@Path("/{searchId:\\d+}")
	@PUT
	@PssPermissionRequired({PssPermission.DEVICE_EDIT_SAVED_SEARCH})
	public DeviceSavedSearchAdto editSavedSearch(
		@Parameter(description = "The ID of the saved search to update")
		@PathParam("searchId")
		long searchId,
		@Parameter(
			schema = @Schema(implementation = DeviceSavedSearchAdto.class),
			description = "The updated saved search data"
		)
		DeviceSavedSearchAdto savedSearchDto) {
		return super.editSavedSearch(searchId, savedSearchDto);
	}

	// The template has no leading slash, which JAX-RS treats the same as the slashed templates
	// above, so delete targets the same URLs as get and edit.
	@Override
	@Operation(
		summary = "Delete a saved search",
		description = "Permanently deletes an device saved search by its ID.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Saved search deleted successfully"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "Insufficient permissions to delete the saved search"),
			@ApiResponse(responseCode = "404", description = "Saved search not found")
		}
	)
	@Path("{searchId:\\d+}")
	@DELETE
	@PssPermissionRequired({PssPermission.DEVICE_DELETE_SAVED_SEARCH})
	public void deleteSavedSearch(
		@Parameter(description = "The ID of the saved search to delete")
		@PathParam("searchId")
		long searchId) {
		super.deleteSavedSearch(searchId);
	}

	// Builds a DeviceFilter only to produce its audit string. Nothing is queried or stored here.
	@Override
	String getFilterAuditString(DeviceFilterAdto transientFilter) {
		// Free-text inputs (device names, operators, locations, device groups and wifi-dock
		// groups) pass through the sanitize helpers, and firmware is converted by
		// FirmwareFilter.toFirmwareFilter. Frozen is the one boxed flag collapsed here: a null
		// getFrozen() becomes false, while the other boxed values go through as they are.
		DeviceFilter.Builder builder = new DeviceFilter.Builder()
				.setSavedSearchId(transientFilter.getSavedSearchId())
				.setNames(sanitizeDeviceName(transientFilter.getDevices()))
				.setOperatorNames(sanitizeUsersAndGroupsFromNamesWithWildcard(transientFilter.getOperators()))
				.setLocations(sanitizeLocation(transientFilter.getLocations()))
				.setCustomStatus(transientFilter.getCustomStatus())
				.setTouchAssign(transientFilter.getTouchAssign())
				.setAutoUpgrade(transientFilter.getAutoUpgrade())
				.setFirmware(FirmwareFilter.toFirmwareFilter(transientFilter.getFirmware()))
				.setFirmwareName(transientFilter.getFirmwareName())
				.setStatus(transientFilter.getStatus())
				.setFrozen(transientFilter.getFrozen() != null && transientFilter.getFrozen())
				.setShowRemote(transientFilter.getShowRemote())
				.setShowForgotten(transientFilter.getShowForgotten())
				.setUnverifiedOnly(transientFilter.getUnverifiedOnly())
				.setCharge(transientFilter.getCharge())
				.setSimStatus(transientFilter.getSimStatus())
				.setDeviceFilterGroup(transientFilter.getDeviceFilterGroup())
				.setDeviceGroups(sanitizeDeviceGroups(transientFilter.getDeviceGroups()))
				.setWifiDockGroups(sanitizeDeviceGroups(transientFilter.getWifiDockGroups()))
				.setMinLastSeen(transientFilter.getMinLastSeen())
				.setMaxLastSeen(transientFilter.getMaxLastSeen());
		// The audit text comes from the builder itself, so it reflects the sanitized values rather
		// than the raw DTO.
		return builder.createAuditString();
	}
}
