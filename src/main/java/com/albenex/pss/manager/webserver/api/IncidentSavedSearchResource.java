/*
 * Serves the REST endpoints for incident saved searches: listing them grouped by category,
 * reading, creating, editing, deleting and reordering them, and writing audit entries for each
 * change. Each search has a category and a global positionInList, and the write paths keep those
 * positions contiguous by loading every search with getAll and renumbering list indices as
 * positions. Reads use a read-only context; writes use a writable context that is committed before
 * the context closes. Audit logging runs only after the commit, so failed writes leave no audit
 * entry. Edit audits compare snapshot DTOs taken before and after the change.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSavedSearch;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.IncidentFieldPermGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentFilterAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentSavedSearchCategoryAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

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
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Groups every endpoint under the Incidents tag and documents two API key schemes as security
 * requirements for the whole resource.
 */
@Tag(name = "Incidents")
@SecurityRequirements({
		@SecurityRequirement(name = "Api-Key-Basic"),
		@SecurityRequirement(name = "Api-Key-Digest")
})
public class IncidentSavedSearchResource extends PssSubResource {
	// Receives the add, edit and delete audit entries; every call on it happens after the database
	// context has been committed and closed.
	private final AuditLogger auditLogger;

	public IncidentSavedSearchResource(PssResourceContext ctxt, AuditLogger auditLogger) {
		super(ctxt);
		this.auditLogger = auditLogger;
	}

	@GET
	@Path("/permissionGroups")
	@PssPermissionRequired({ PssPermission.INCIDENT_CREATE_SAVED_SEARCH, PssPermission.INCIDENT_EDIT_SAVED_SEARCH })
	@Operation(summary = "Retrieve available permission groups for saved searches", description = "Returns a list of permission groups that can be assigned to incident saved searches.")
	@ApiResponse(responseCode = "200", description = "Permission groups retrieved successfully", content = { @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = IncidentFieldPermGroupAdto.class))) })
	@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired.")
	@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve permission groups")
	public List<IncidentFieldPermGroupAdto> getPermissionGroups() {
		// Produces one DTO per FieldPermGroup constant, in the enum's declaration order, so
		// clients can offer every group including PUBLIC.
		return CollectionUtil.list(CustomField.FieldPermGroup.values())
				.stream()
				.map(IncidentFieldPermGroupAdto::new)
				.toList();
	}

	@GET
	@Path("/categorised")
	@PssPermissionRequired(PssPermission.INCIDENT_USE_SAVED_SEARCH)
	@Operation(summary = "Retrieve all saved searches organised by category", description = "Returns all incident saved searches grouped by their categories. Use editAll=true to include all searches if you have edit permission.")
	@ApiResponse(responseCode = "200", description = "Categorised saved searches retrieved successfully", content = { @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = IncidentSavedSearchCategoryAdto.class))) })
	@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired.")
	@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve saved searches")
	public List<IncidentSavedSearchCategoryAdto> getCategorisedSavedSearches(
			@Parameter(description = "If true and user has edit permission, returns all searches regardless of permission group") @QueryParam("editAll") Boolean editAll) {
		// Holds the searches outside the try block so grouping and DTO building run after the
		// read-only context has closed.
		List<IncidentSavedSearch> savedSearches;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			savedSearches = ctxt.db.incidentSavedSearches.getAll();
			// A null or false editAll, or an editAll of true from a caller lacking edit
			// permission, applies the view filter. Only PUBLIC searches and those whose group's
			// view permission the caller holds pass this filter.
			if (!(editAll != null && editAll && hasPermission(PssPermission.INCIDENT_EDIT_SAVED_SEARCH))) {
				savedSearches = savedSearches.stream()
						.filter(s -> (s.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC) || hasPermission(s.getPermissionGroup().viewPermission))
						.toList();
			}
		}

		// LinkedListMultimap keeps keys in first-insertion order. Categories therefore come out in
		// the order their first search appears in getAll, and each category keeps its searches in
		// that same order.
		Multimap<String, IncidentSavedSearch> categorised = LinkedListMultimap.create();
		for (IncidentSavedSearch search : savedSearches) {
			categorised.put(search.getCategory(), search);
		}

		List<IncidentSavedSearchCategoryAdto> categories = new ArrayList<>();
		for (Map.Entry<String, Collection<IncidentSavedSearch>> entry : categorised.asMap().entrySet()) {
			IncidentSavedSearchCategoryAdto categoryAdto = new IncidentSavedSearchCategoryAdto();
			categoryAdto.name = entry.getKey();
			categoryAdto.searches = createSavedSearchAdtos(entry.getValue());
			categories.add(categoryAdto);
		}
		return categories;
	}

	@PUT
	@Path("/categorised")
	@PssPermissionRequired(PssPermission.INCIDENT_EDIT_SAVED_SEARCH)
	@Operation(summary = "Reorder saved search categories", description = "Updates the order of saved search categories based on the provided list.")
	@ApiResponse(responseCode = "200", description = "Categories reordered successfully")
	@ApiResponse(responseCode = "400", description = "The data provided was invalid")
	@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired.")
	@ApiResponse(responseCode = "403", description = "Insufficient permissions to reorder categories")
	public void reorderCategories(
			@Parameter(description = "List of categories in the desired order") List<IncidentSavedSearchCategoryAdto> newOrder) {
		// Positions are numbered across the whole list rather than per category. For example, a
		// new order [B with 2 searches, A with 3] gives B's searches 0 and 1 and A's searches 2, 3
		// and 4.
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			int globalPos = 0;
			for (IncidentSavedSearchCategoryAdto category : newOrder) {
				// Searches are fetched by category name, so a category repeated in newOrder has
				// its searches renumbered a second time with higher positions.
				List<IncidentSavedSearch> savedSearches = ctxt.db.incidentSavedSearches.getAllFromCategory(category.name);
				for (IncidentSavedSearch search : savedSearches) {
					search.setPositionInList(globalPos++);
				}
			}
			ctxt.commit();
		}
	}

	@GET
	@Path("/{searchId:\\d+}")
	@PssPermissionRequired(PssPermission.INCIDENT_USE_SAVED_SEARCH)
	@Operation(summary = "Retrieve a specific saved search", description = "Returns the details of a specific incident saved search by its ID.")
	@ApiResponse(responseCode = "200", description = "Saved search retrieved successfully", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = IncidentSavedSearchAdto.class)) })
	@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired.")
	@ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve the saved search")
	@ApiResponse(responseCode = "404", description = "Saved search not found")
	public IncidentSavedSearchAdto getSavedSearch(
			@Parameter(description = "The ID of the saved search to retrieve") @PathParam("searchId") long searchId) {
		IncidentSavedSearch savedSearch;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			savedSearch = ctxt.db.incidentSavedSearches.get(searchId);
			if (savedSearch == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
			// A search the caller may not view answers 404 exactly like a missing one. Callers
			// with edit permission bypass the view check, matching the editAll behaviour of the
			// categorised listing.
			if (!hasPermission(PssPermission.INCIDENT_EDIT_SAVED_SEARCH) && !canViewSavedSearch(savedSearch)) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
		}
		return createSavedSearchAdto(savedSearch);
	}

	// Visibility rule shared with the categorised listing: PUBLIC searches are visible to
	// everyone, and any other group requires that group's view permission.
	private boolean canViewSavedSearch(IncidentSavedSearch search) {
		return (search.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC) || hasPermission(search.getPermissionGroup().viewPermission);
	}

	@POST
	@PssPermissionRequired(PssPermission.INCIDENT_CREATE_SAVED_SEARCH)
	@Operation(summary = "Create a new saved search", description = "Creates a new incident saved search with the specified name, category, permission group, and filter criteria.")
	@ApiResponse(responseCode = "200", description = "Saved search created successfully", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = IncidentSavedSearchAdto.class)) })
	@ApiResponse(responseCode = "400", description = "The data provided was invalid")
	@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired.")
	@ApiResponse(responseCode = "403", description = "Insufficient permissions to create a saved search")
	public IncidentSavedSearchAdto createSavedSearch(
			@Parameter(description = "The saved search to create", schema = @Schema(implementation = IncidentSavedSearchAdto.class)) IncidentSavedSearchAdto savedSearchDto) {
		// A missing request body is rejected before any database context is opened.
		if (savedSearchDto == null) throw noData();
		IncidentSavedSearch savedSearch;
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			savedSearch = new IncidentSavedSearch();
			// This copies the client's positionInList, which is later overwritten. The renumbering
			// loop below resets every position from insertAt onward, including the new search's
			// own.
			updateFromAdto(savedSearch, savedSearchDto);
			int insertAt = 0;
			List<IncidentSavedSearch> savedSearches = ctxt.db.incidentSavedSearches.getAll();
			if (savedSearches.isEmpty()) {
				savedSearch.setPositionInList(insertAt);
			}
			else {
				// A non-negative result is treated as the position of the category's last search,
				// so the new search goes just after it. For example, a category ending at 4 gives
				// insertAt 5.
				insertAt = ctxt.db.incidentSavedSearches.endOfCategory(savedSearch.getCategory());
				if (insertAt >= 0) insertAt++;
				else {
					// When no search has this category, an empty or null category places the new
					// search at the top (0), while any other new category appends it at the end.
					if (StringUtil.isEmpty(savedSearch.getCategory())) insertAt = 0;
					else insertAt = savedSearches.size();
				}
			}

			// Guards List.add(index, …), which throws for an index beyond the size. Such an index
			// appends instead.
			if (insertAt > savedSearches.size()) {
				savedSearches.add(savedSearch);
			}
			else {
				savedSearches.add(insertAt, savedSearch);
			}
			ctxt.db.incidentSavedSearches.save(savedSearch);

			// Only entries from insertAt onward shift by one, so earlier positions are left
			// untouched. This renumbering relies on the getAll list index matching each search's
			// stored position.
			for (int i = insertAt; i < savedSearches.size(); i++) {
				savedSearches.get(i).setPositionInList(i);
			}
			ctxt.commit();
		}
		// The audit entry is built from the entity after commit, so its name, category and filter
		// reflect what was saved.
		auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), getAuditForAddedSearch(savedSearch));
		return createSavedSearchAdto(savedSearch);
	}

	@PUT
	@Path("/{searchId:\\d+}")
	@PssPermissionRequired(PssPermission.INCIDENT_EDIT_SAVED_SEARCH)
	@Operation(summary = "Update an existing saved search", description = "Updates the name, category, permission group, position, or filter criteria of an existing incident saved search.")
	@ApiResponse(responseCode = "200", description = "Saved search updated successfully", content = { @Content(mediaType = "application/json", schema = @Schema(implementation = IncidentSavedSearchAdto.class)) })
	@ApiResponse(responseCode = "400", description = "The data provided was invalid")
	@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired.")
	@ApiResponse(responseCode = "403", description = "Insufficient permissions to update the saved search")
	@ApiResponse(responseCode = "404", description = "Saved search not found")
	public IncidentSavedSearchAdto editSavedSearch(
			@Parameter(description = "The ID of the saved search to update") @PathParam("searchId") long searchId,
			@Parameter(description = "The updated saved search data", schema = @Schema(implementation = IncidentSavedSearchAdto.class)) IncidentSavedSearchAdto savedSearchDto) {
		IncidentSavedSearch savedSearch;
		IncidentSavedSearchAdto before;
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			savedSearch = ctxt.db.incidentSavedSearches.get(searchId);
			if (savedSearch == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
			
			// The snapshot is taken before any setter runs so createEditAudit can diff old values
			// against the new ones.
			before = createSavedSearchAdto(savedSearch);
			
			// The permission group id is an enum ordinal; fromOrdinal returning null for an
			// unknown ordinal is turned into a 400.
			CustomField.FieldPermGroup group = CustomField.FieldPermGroup.fromOrdinal(savedSearchDto.permissionGroup.id);
			if (group == null) throw badRequest("Permission group does not exist");
			
			savedSearch.setName(savedSearchDto.name);
			savedSearch.setPermissionGroup(group);
			savedSearch.setFilter(savedSearchDto.filter);
			// moveTo is called only when the category or position actually changes, because it
			// reloads and renumbers the whole list. A pure rename never triggers it.
			if (!StringUtil.areEqual(savedSearch.getCategory(), savedSearchDto.category) || savedSearch.getPositionInList() != savedSearchDto.positionInList) {
				moveTo(savedSearch, savedSearchDto.category, savedSearchDto.positionInList);
			}
			ctxt.commit();
		}
		IncidentSavedSearchAdto after = createSavedSearchAdto(savedSearch);
		createEditAudit(before, after);
		return after;
	}

	@DELETE
	@Path("{searchId:\\d+}")
	@PssPermissionRequired(PssPermission.INCIDENT_DELETE_SAVED_SEARCH)
	@Operation(summary = "Delete a saved search", description = "Permanently deletes an incident saved search by its ID.")
	@ApiResponse(responseCode = "200", description = "Saved search deleted successfully")
	@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired.")
	@ApiResponse(responseCode = "403", description = "Insufficient permissions to delete the saved search")
	@ApiResponse(responseCode = "404", description = "Saved search not found")
	public void deleteSavedSearch(
			@Parameter(description = "The ID of the saved search to delete") @PathParam("searchId") long searchId) {
		IncidentSavedSearch savedSearch;
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			savedSearch = ctxt.db.incidentSavedSearches.get(searchId);
			if (savedSearch == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
			List<IncidentSavedSearch> savedSearches = ctxt.db.incidentSavedSearches.getAll();
			// Finds the search's index in the full list so the positions after it can be closed up
			// once it is removed.
			int idx = savedSearches.indexOf(savedSearch);
			savedSearches.remove(idx);
			ctxt.db.incidentSavedSearches.delete(savedSearch);
			// Shifts every later search down by one, keeping positions contiguous from zero.
			// Entries before idx already hold their correct positions.
			for (int i = idx; i < savedSearches.size(); i++) {
				savedSearches.get(i).setPositionInList(i);
			}
			ctxt.commit();
		}
		createDeleteAudit(savedSearch);
	}

	// Maps an entity into the DTO returned by the API. It is also used for the before and after
	// snapshots in the edit audit, so every field compared there must be copied here.
	public IncidentSavedSearchAdto createSavedSearchAdto(IncidentSavedSearch savedSearch) {
		IncidentSavedSearchAdto adto = new IncidentSavedSearchAdto();
		adto.id = savedSearch.getId();
		adto.name = savedSearch.getName();
		adto.category = savedSearch.getCategory();
		adto.permissionGroup = new IncidentFieldPermGroupAdto(savedSearch.getPermissionGroup());
		adto.positionInList = savedSearch.getPositionInList();
		adto.filter = savedSearch.getFilter();
		return adto;
	}

	public List<IncidentSavedSearchAdto> createSavedSearchAdtos(Collection<IncidentSavedSearch> savedSearches) {
		List<IncidentSavedSearchAdto> adtos = new ArrayList<>();
		for (IncidentSavedSearch search : savedSearches) {
			adtos.add(createSavedSearchAdto(search));
		}
		return adtos;
	}

	// Shared only by create. The permission group is left at the entity's default when the DTO
	// omits it, while all other fields are copied even when null.
	private void updateFromAdto(IncidentSavedSearch search, IncidentSavedSearchAdto adto) {
		search.setName(adto.name);
		search.setCategory(adto.category);
		if (adto.permissionGroup != null) {
			search.setPermissionGroup(CustomField.FieldPermGroup.fromOrdinal(adto.permissionGroup.id));
		}
		search.setPositionInList(adto.positionInList);
		search.setFilter(adto.filter);
	}

	// Runs in its own writable context and commits it, then renumbers every search from its index
	// in the reordered getAll list.
	private void moveTo(IncidentSavedSearch savedSearch, String newCategory, int newPos) {
		try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
			List<IncidentSavedSearch> savedSearches = ctxt.db.incidentSavedSearches.getAll();
			String oldCategory = savedSearch.getCategory();
			int curPos = savedSearch.getPositionInList();

			// Moving onto the adjacent edge of the new category only needs the category changed
			int startOfCategoryPos = ctxt.db.incidentSavedSearches.startOfCategory(newCategory);
			int endOfCategoryPos = ctxt.db.incidentSavedSearches.endOfCategory(newCategory);
			boolean changeCategory = !StringUtil.areEqual(oldCategory, newCategory);
			// Covers a search that sits directly before the first entry or directly after the last
			// entry of the target category. For example, with curPos 3, newPos 4 and the category
			// starting at 4, only the label changes and no positions need to shift.
			if (changeCategory && (((curPos + 1 == newPos) && (newPos == startOfCategoryPos)) || (((curPos - 1 == newPos) && (newPos == endOfCategoryPos))))) {
				savedSearch.setCategory(newCategory);
				ctxt.commit();
				return;
			}

			int idx = savedSearches.indexOf(savedSearch);

			savedSearch.setCategory(newCategory);
			// A position at or past the end of the list moves the search to the end rather than
			// letting List.add throw.
			if (newPos >= savedSearches.size()) {
				savedSearches.remove(idx);
				savedSearches.add(savedSearch);
			}
			else {
				// For a move to a higher index across categories, the search is reinserted one
				// slot lower, because removing it first shifts later entries down by one. With idx
				// 1 and newPos 4, the entry that was at 4 is now at 3, and the search is placed at
				// index 3 directly before it.
				if (newPos > idx) {
					if (changeCategory) {
						savedSearches.remove(idx);
						savedSearches.add(newPos - 1, savedSearch);
					}
					else {
						// Within the same category the search is reinserted at index newPos after
						// its removal, so it ends up with exactly the position the client asked
						// for.
						savedSearches.remove(idx);
						savedSearches.add(newPos, savedSearch);
					}
				}
				else {
					// When moving to a lower index, inserting first shifts the original entry from
					// idx to idx + 1. That is why the removal uses idx + 1.
					savedSearches.add(newPos, savedSearch);
					savedSearches.remove(idx + 1);
				}
			}

			// Every position is rewritten, because a move can shift entries on both sides of the
			// old and new index.
			for (int i = 0; i < savedSearches.size(); i++) {
				savedSearches.get(i).setPositionInList(i);
			}
			ctxt.commit();
		}
	}

	// Builds the template arguments in the order name, then category, then filter text, appending
	// each optional argument only when it is non-empty. The template is then chosen by which
	// optional arguments are present, so its placeholders match the argument count. For example, a
	// search with no category but a filter gives [name, filterText] with
	// INCIDENT_SAVED_SEARCH_ADD_WITH_FILTERS.
	private AuditTemplateTypeWithArgs getAuditForAddedSearch(IncidentSavedSearch search) {
		boolean hasCategory = false;
		boolean hasFilter = false;
		ArrayList<Object> args = new ArrayList<>();

		args.add(search.getName());
		if (!StringUtil.isEmpty(search.getCategory())) {
			hasCategory = true;
			args.add(search.getCategory());
		}
		String filterAudit = getFilterAuditString(search.getFilter());
		if (!StringUtil.isEmpty(filterAudit)) {
			hasFilter = true;
			args.add(filterAudit);
		}

		AuditTemplateType templateType;
		if (hasCategory) {
			if (hasFilter) {
				templateType = AuditTemplateType.INCIDENT_SAVED_SEARCH_ADD_IN_CATEGORY_WITH_FILTER;
			}
			else {
				templateType = AuditTemplateType.INCIDENT_SAVED_SEARCH_ADD_IN_CATEGORY;
			}
		}
		else {
			if (hasFilter) {
				templateType = AuditTemplateType.INCIDENT_SAVED_SEARCH_ADD_WITH_FILTERS;
			}
			else {
				templateType = AuditTemplateType.INCIDENT_SAVED_SEARCH_ADD;
			}
		}

		return new AuditTemplateTypeWithArgs(templateType, args);
	}

	private void createDeleteAudit(IncidentSavedSearch search) {
		// Uses the name from the entity loaded before deletion, since the search no longer exists
		// in the database.
		auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.INCIDENT_SAVED_SEARCH_DELETE, search.getName());
	}

	private void createEditAudit(IncidentSavedSearchAdto before, IncidentSavedSearchAdto after) {
		List<AuditChange> changes = findEditDifferences(before, after);

		// An edit that changes nothing audited, such as a position-only move, writes no audit
		// entry at all.
		if (!changes.isEmpty()) {
			String changeList = changes.stream()
					.map(this::formAuditString)
					.collect(Collectors.joining(", "));

			auditLogger.log(
					new AuditEntryBuilder().withAuditSession(getAuditSession()),
					AuditTemplateType.INCIDENT_SAVED_SEARCH_EDIT,
					before.name,
					changeList);
		}
	}

	// Formats one change, for example "'name' changed FROM [Old] TO [New]". When the old value is
	// null it reads "'name' set TO [New]".
	private String formAuditString(AuditChange c) {
		return String.format(
					"'%s' %s TO [%s]",
					c.what,
					c.from != null ? "changed FROM [" + c.from + "]" : "set",
					c.to);
	}

	// Compares name, category, permission group and filter. positionInList is never compared, so
	// reordering alone produces no changes.
	private List<AuditChange> findEditDifferences(IncidentSavedSearchAdto before, IncidentSavedSearchAdto after) {
		List<AuditChange> changes = new ArrayList<>();

		if (!StringUtil.areEqual(before.name, after.name)) {
			changes.add(new AuditChange("name", before.name, after.name));
		}

		if (!StringUtil.areEqual(before.category, after.category)) {
			changes.add(new AuditChange("category", before.category, after.category));
		}

		// Changes in permission group are recorded by display name rather than by ordinal, so the
		// audit text is human-readable.
		if (!ObjectUtil.areEqual(before.permissionGroup, after.permissionGroup)) {
			String beforePermissionGroup = before.permissionGroup.name;
			String afterPermissionGroup = after.permissionGroup.name;
			changes.add(new AuditChange("permissionGroup", beforePermissionGroup, afterPermissionGroup));
		}

		// Both filters are rendered through getFilterAuditString, so the audit shows each filter's
		// textual form rather than raw DTO fields.
		if (!ObjectUtil.areEqual(before.filter, after.filter)) {
			String beforeFilter = getFilterAuditString(before.filter);
			String afterFilter = getFilterAuditString(after.filter);
			changes.add(new AuditChange("filter", beforeFilter, afterFilter));
		}

		return changes;
	}

	private String getFilterAuditString(IncidentFilterAdto filter) {
		// Turns a filter DTO into text by running it through the same IncidentFilter builder used
		// for queries. Users, groups, devices and custom field values are therefore sanitized
		// against the current visit and the INCIDENT_ALL field set before the string is produced.
		CustomFieldSet cfSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
		IncidentFilter.Builder builder = new IncidentFilter.Builder(getVisit(), getLogic().getServerBundle())
				.setOwners(sanitizeUsersAndGroupsFromNamesWithWildcard(filter.owners))
				.setOperators(sanitizeUsersAndGroupsFromNamesWithWildcard(filter.operators))
				.setDevices(sanitizeDevicesFromWildcards(filter.devices))
				.setCustomFields(CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), cfSet, filter.customValues))
				.setStart(dateTimeFromLong(filter.start), cfSet)
				.setEnd(dateTimeFromLong(filter.end), cfSet)
				.setFreeText(filter.text, cfSet)
				.setIncludeLive(filter.includeLive)
				.setIncludeDeleted(filter.includeDeleted)
				.setOwned(filter.owned)
				.setShared(filter.shared)
				.setSupervised(filter.supervised)
				.setIncludeAllRestricted(hasPermission(PssPermission.INCIDENT_LIST_RESTRICTED_ALL))
				.setRecentlyEdited(filter.recentlyEdited)
				.setOnlySharedIncidents(filter.onlySharedIncidents)
				.setOnlyExternalLink(filter.onlyExternalLinks)
				.setOnlyActiveExternalLink(filter.onlyActiveExternalLinks)
				.setIncludePushed(filter.includeDeleted)
				.setRawAdvancedFilter(filter.advancedFilter);

		return builder.createAuditString();
	}

	// One audited field change. A null from selects the "set" wording in formAuditString.
	private static class AuditChange {
		String what;
		String from;
		String to;

		public AuditChange(String what, String from, String to) {
			this.what = what;
			this.from = from;
			this.to = to;
		}
	}
}
