/*
 * Serves the REST endpoints for video file saved searches: listing permission groups, listing
 * searches grouped by category, reordering categories, and reading, creating, editing and deleting
 * single searches. Every saved search carries a positionInList. The create, delete, move and
 * reorder paths keep these positions as one global sequence by inserting into or removing from the
 * list that getAll returns and then setting each entry's position to its list index. Each write
 * opens a PssHibernateThreadContext, changes entities and commits, and only then writes an audit
 * entry built from the committed entity or from before and after DTO snapshots. Whether a caller
 * can see a search depends on its permission group: PUBLIC, the group's view permission, or in
 * some paths the edit permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSavedSearch;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldValueAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileFieldPermGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileSavedSearchCategoryAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFilesSubscriptionAdto;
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
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Listed under the Videos API tag and documented as accepting either basic or digest API-key
 * authentication; each endpoint adds its own required permission through PssPermissionRequired.
 */
@Tag(name = "Videos")
@SecurityRequirements({@SecurityRequirement(name =  "Api-Key-Basic"), @SecurityRequirement(name =  "Api-Key-Digest")})
public class VideoFilesSavedSearchResource extends PssSubResource {
    // Receives the add, update and delete audit entries; it is used only after a transaction has
    // committed.
    private final AuditLogger auditLogger;
    
    public VideoFilesSavedSearchResource(PssResourceContext ctxt, AuditLogger auditLogger) {
        super(ctxt);
        
        this.auditLogger = auditLogger;
    }    
    
    /******************************************************************************************************************/
    /**** PERMISSION GROUPS ****/
    /******************************************************************************************************************/

    @GET
    @Path("/permissionGroups")
    @PssPermissionRequired({PssPermission.VIDEO_CREATE_SAVED_SEARCH, PssPermission.VIDEO_EDIT_SAVED_SEARCH})
    @Operation(
        summary = "Retrieve available permission groups for saved searches.",
        description = "Returns a list of permission groups that can be assigned to video file saved searches.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Permission groups retrieved successfully.", content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = VideoFileFieldPermGroupAdto.class)))),
            @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve permission groups.")
        }
    )
    public List<VideoFileFieldPermGroupAdto> getPermissionGroups() {
        // Offers every FieldPermGroup constant in its declaration order, each wrapped in a DTO; no
        // database access is needed because the groups are fixed enum values.
        return CollectionUtil.list(CustomField.FieldPermGroup.values()).stream().map(VideoFileFieldPermGroupAdto::new).collect(Collectors.toList());
    }
    
    /*******************************************************************************************************************/
    /**** CATEGORISED SAVED SEARCHES ****/
    /******************************************************************************************************************/
    
    @GET
    @Path("/categorised")
    @PssPermissionRequired(PssPermission.VIDEO_USE_SAVED_SEARCH)
    @Operation(
        summary = "Retrieve all saved searches organised by category.",
        description = "Returns all video file saved searches grouped by their categories. Use editAll=true to include all searches if you have edit permission.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Categorised saved searches retrieved successfully.", content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = VideoFileSavedSearchCategoryAdto.class)))),
            @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve saved searches.")
        }
    )
    public List<VideoFileSavedSearchCategoryAdto> getCategorisedSavedSearches(
        @Parameter(description = "If true and user has edit permission, returns all searches regardless of permission group.")
        @QueryParam("editAll") Boolean editAll) {
        List<VideoFileSavedSearch> savedSearches;
        
        // A read-only context is enough because nothing is changed here; the list is filtered
        // inside the context, but the DTOs are built after it closes.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            savedSearches = ctxt.db.videoFileSavedSearches.getAll();
            // A null or false editAll, or editAll=true without the edit permission, limits the
            // list to PUBLIC searches and to those whose group view permission the caller holds.
            // Unlike canViewSavedSearch, the edit permission alone does not widen this list; the
            // caller must also ask with editAll=true.
            if (!(editAll != null && editAll && hasPermission(PssPermission.VIDEO_EDIT_SAVED_SEARCH))) {
                savedSearches = savedSearches.stream().filter(s -> s.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC || hasPermission(s.getPermissionGroup().viewPermission)).collect(Collectors.toList());
            }
        }
        
        // LinkedListMultimap keeps keys in the order first seen and values in insertion order, so
        // categories and their searches come out in the order getAll returned them. It also
        // accepts a null key, so uncategorised searches form a group of their own.
        Multimap<String, VideoFileSavedSearch> categorised = LinkedListMultimap.create();
        
        for (VideoFileSavedSearch search : savedSearches) {
            categorised.put(search.getCategory(), search);
        }
        
        List<VideoFileSavedSearchCategoryAdto> categories = new ArrayList<>();
        
        // Example: searches returned as A(X), B(Y), C(X) give two categories, X holding [A, C]
        // first and then Y holding [B].
        for (Map.Entry<String, Collection<VideoFileSavedSearch>> entry : categorised.asMap().entrySet()) {
            VideoFileSavedSearchCategoryAdto categoryAdto = new VideoFileSavedSearchCategoryAdto();
            categoryAdto.name = entry.getKey();
            categoryAdto.searches = createSavedSearchAdtos(entry.getValue());
            categories.add(categoryAdto);
        }
        
        return categories;
    }
    
    /**
     * Used to reorder the saved search categories
     * 
     * @param newOrder The new order of the saved search categories
     */
    @PUT
    @Path("/categorised")
    @PssPermissionRequired(PssPermission.VIDEO_EDIT_SAVED_SEARCH)
    @Operation(
        summary = "Reorder saved search categories.",
        description = "Updates the order of saved search categories based on the provided list.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Categories reordered successfully."),
            @ApiResponse(responseCode = "400", description = "The data provided was invalid."),
            @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to reorder categories.")
        }
    )
    public void reorderCategories(
        @Parameter(description = "List of categories in the desired order.")
        List<VideoFileSavedSearchCategoryAdto> newOrder) {

        // Numbers searches with one counter that runs across all the listed categories, so
        // positions follow the requested category order. For example, newOrder [Y, X] with two
        // searches in Y and one in X gives Y's searches positions 0 and 1 and X's search position
        // 2. Within a category the order is whatever getAllFromCategory returns; only the category
        // names in the request are read.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            int globalPos = 0;
            
            for (VideoFileSavedSearchCategoryAdto category : newOrder) {
                List<VideoFileSavedSearch> savedSearches = ctxt.db.videoFileSavedSearches.getAllFromCategory(category.name);
                for (VideoFileSavedSearch search : savedSearches) {
                    search.setPositionInList(globalPos++);
                }
            }
            
            // The new positions are stored only by this commit.
            ctxt.commit();
        }
    }
    
    /*******************************************************************************************************************/
    /**** OPERATIONS ON INDIVIDUAL SAVED SEARCHES ****/
    /******************************************************************************************************************/
    
    @GET
    @Path("/{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.VIDEO_USE_SAVED_SEARCH)
    @Operation(
        summary = "Retrieve a specific saved search.",
        description = "Returns the details of a specific video file saved search by its ID.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Saved search retrieved successfully.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoFileSavedSearchAdto.class))),
            @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to retrieve the saved search."),
            @ApiResponse(responseCode = "404", description = "Saved search not found.")
        }
    )
    public VideoFileSavedSearchAdto getSavedSearch(
        @Parameter(description = "The ID of the saved search to retrieve.")
        @PathParam("searchId") long searchId) {
        VideoFileSavedSearch savedSearch;
        
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // A missing id is reported as 404 before the permission check, whatever the caller's
            // rights.
            savedSearch = ctxt.db.videoFileSavedSearches.get(searchId);
            if (savedSearch == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
            // A caller who holds VIDEO_USE_SAVED_SEARCH but cannot see this search's group gets
            // 403.
            if (!canViewSavedSearch(savedSearch)) throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        
        return createSavedSearchAdto(savedSearch);
    }
    
    @POST
    @PssPermissionRequired(PssPermission.VIDEO_CREATE_SAVED_SEARCH)
    @Operation(
        summary = "Create a new saved search.",
        description = "Creates a new video file saved search with the specified name, category, permission group, and filter criteria.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Saved search created successfully.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoFileSavedSearchAdto.class))),
            @ApiResponse(responseCode = "400", description = "The data provided was invalid or a search with the same name already exists."),
            @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to create a saved search.")
        }
    )
    public VideoFileSavedSearchAdto createSavedSearch(
        @Parameter(schema = @Schema(implementation = VideoFileSavedSearchAdto.class), description = "The saved search to create.")
        VideoFileSavedSearchAdto savedSearchDto) {
        
        // A missing request body is rejected before any context is opened.
        if (savedSearchDto == null) {
            throw noData();
        }

        VideoFileSavedSearch savedSearch;
        
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            savedSearch = new VideoFileSavedSearch();
            // Copies name, category, group, position and filter from the request; the position
            // copied here is replaced below by the computed insertAt.
            updateFromAdto(savedSearch, savedSearchDto);
            
            // insertAt is the list index the new search takes, and indexes become positions once
            // the entries are renumbered.
            int insertAt = 0;
            List<VideoFileSavedSearch> savedSearches = ctxt.db.videoFileSavedSearches.getAll();

            if (savedSearches.isEmpty()) {
                savedSearch.setPositionInList(insertAt);
            }
            else {
                // Names are compared without regard to case, so 'Alarm' and 'alarm' clash.
                VideoFileSavedSearch searchByName = savedSearches.stream().filter(search -> savedSearchDto.name.equalsIgnoreCase(search.getName())).findFirst().orElse(null);
                if (searchByName != null) throw badRequest("Error. A saved search with the same name already exists: " + savedSearchDto.name);
                
                // The code treats a negative result as no search in that category, and otherwise
                // as the position of the category's last search. Example: with five searches at
                // 0..4 and category X at 2..3, it returns 3, so insertAt becomes 4 and the search
                // that was at 4 moves to 5.
                insertAt = ctxt.db.videoFileSavedSearches.endOfCategory(savedSearch.getCategory());
                if (insertAt >= 0) insertAt++;
                else if (StringUtil.isEmpty(savedSearch.getCategory())) insertAt = 0;    // Uncategorised search goes in front
                else insertAt = savedSearches.size();   // New category goes at the back
            }
            
            // An index past the end is appended, since List.add(int, E) throws for an index above
            // the size.
            if (insertAt > savedSearches.size()) {
                savedSearches.add(savedSearch);
            }
            else {
                savedSearches.add(insertAt, savedSearch);
            }
            
            // The new entity is saved, then every entry from insertAt on is renumbered to its list
            // index; entries before insertAt keep their positions.
            ctxt.db.videoFileSavedSearches.save(savedSearch);
            for (int i = insertAt; i < savedSearches.size(); i++) {
                savedSearches.get(i).setPositionInList(i);
            }
            
            ctxt.commit();
        }
        
        // Audited only after the commit has succeeded, from the committed entity.
        createAddAudit(savedSearch);
        
        return createSavedSearchAdto(savedSearch);
    }
    
    @PUT
    @Path("/{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.VIDEO_EDIT_SAVED_SEARCH)
    @Operation(
        summary = "Update an existing saved search.",
        description = "Updates the name, category, permission group, position, or filter criteria of an existing video file saved search.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Saved search updated successfully.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = VideoFileSavedSearchAdto.class))),
            @ApiResponse(responseCode = "400", description = "The data provided was invalid."),
            @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to update the saved search."),
            @ApiResponse(responseCode = "404", description = "Saved search not found.")
        }
    )
    public VideoFileSavedSearchAdto editSavedSearch(
        @Parameter(description = "The ID of the saved search to update.")
        @PathParam("searchId") long searchId,
        @Parameter(schema = @Schema(implementation = VideoFileSavedSearchAdto.class), description = "The updated saved search data.")
        VideoFileSavedSearchAdto savedSearchDto) {
        
        VideoFileSavedSearch savedSearch;
        VideoFileSavedSearchAdto before;

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {            
            savedSearch = ctxt.db.videoFileSavedSearches.get(searchId);
            if (savedSearch == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
            
            before = createSavedSearchAdto(savedSearch); // 'Before' must be created before any changes are made
            
            // Unlike create, edit needs a permission group in the body and maps its id through
            // fromOrdinal; an unknown id gives 400.
            CustomField.FieldPermGroup group = CustomField.FieldPermGroup.fromOrdinal(savedSearchDto.permissionGroup.id);
            if (group == null) throw badRequest("Permission group does not exist");

            // The search being edited is skipped by identity, which relies on one persistence
            // context returning the same instance for the same row. Keeping its own name, or
            // changing only its case, is therefore allowed.
            for (VideoFileSavedSearch other : ctxt.db.videoFileSavedSearches.getAll()) {
                if (other != savedSearch && other.getName() != null && other.getName().equalsIgnoreCase(savedSearchDto.name)) throw badRequest("Error. A saved search with the same name already exists: " + savedSearchDto.name);
            }

            // Category is not set here; it changes only through moveTo, which reads the old
            // category from the entity to work out the move.
            savedSearch.setName(savedSearchDto.name);
            savedSearch.setPermissionGroup(group);
            savedSearch.setFilter(savedSearchDto.filter);
            // A move is needed only when the category or the position differs from the request.
            // Example: a search at position 3 in the same category with 7 requested calls moveTo
            // with 7.
            if (!StringUtil.areEqual(savedSearch.getCategory(), savedSearchDto.category) || savedSearch.getPositionInList().intValue() != savedSearchDto.positionInList) {
                // moveTo opens and commits its own context before the commit below runs.
                moveTo(savedSearch, savedSearchDto.category, savedSearchDto.positionInList);
            }
            
            ctxt.commit();
        }
        
        // Built after the commit, so the audit compares the snapshot taken before the change with
        // the stored result.
        VideoFileSavedSearchAdto after = createSavedSearchAdto(savedSearch);
        
        // Audit only once the transaction has been committed
        createEditAudit(before, after);
        
        return after;
    }
    
    @DELETE
    @Path("{searchId:\\d+}")
    @PssPermissionRequired(PssPermission.VIDEO_DELETE_SAVED_SEARCH)
    @Operation(
        summary = "Delete a saved search.",
        description = "Permanently deletes a video file saved search by its ID.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Saved search deleted successfully."),
            @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to delete the saved search."),
            @ApiResponse(responseCode = "404", description = "Saved search not found.")
        }
    )
    public void deleteSavedSearch(
        @Parameter(description = "The ID of the saved search to delete.")
        @PathParam("searchId") long searchId) {
        VideoFileSavedSearch savedSearch;

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            savedSearch = ctxt.db.videoFileSavedSearches.get(searchId);
            if (savedSearch == null) throw new WebApplicationException(Response.Status.NOT_FOUND);
            
            // The search's index in this list is taken as its position. After it is removed, every
            // later entry moves down one place and is renumbered. Example: deleting index 2 of
            // five entries turns the old positions 3 and 4 into 2 and 3.
            List<VideoFileSavedSearch> savedSearches = ctxt.db.videoFileSavedSearches.getAll();
            
            int idx = savedSearches.indexOf(savedSearch);
            savedSearches.remove(idx);
            ctxt.db.videoFileSavedSearches.delete(savedSearch);
            
            for (int i = idx; i < savedSearches.size(); i++) {
                savedSearches.get(i).setPositionInList(i);
            }
            
            ctxt.commit();
        }
        
        // Audit only once the transaction has been committed
        createDeleteAudit(savedSearch);
    }
    
    /*******************************************************************************************************************/
    /**** HELPER METHODS ****/
    /******************************************************************************************************************/
    
    public VideoFileSavedSearchAdto createSavedSearchAdto(VideoFileSavedSearch savedSearch) {
        // Copies the entity's fields into a new DTO; used for responses and for the before and
        // after snapshots that drive the edit audit.
        VideoFileSavedSearchAdto adto = new VideoFileSavedSearchAdto();
        adto.id = savedSearch.getId();
        adto.name = savedSearch.getName();
        adto.category = savedSearch.getCategory();
        adto.permissionGroup = new VideoFileFieldPermGroupAdto(savedSearch.getPermissionGroup());
        adto.positionInList = savedSearch.getPositionInList();
        adto.filter = savedSearch.getFilter();
        return adto;
    }
    
    // A search is visible when its group is PUBLIC, when the caller holds that group's view
    // permission, or when the caller may edit saved searches.
    private boolean canViewSavedSearch(VideoFileSavedSearch savedSearch) {
        return savedSearch.getPermissionGroup() == CustomField.FieldPermGroup.PUBLIC
                || hasPermission(savedSearch.getPermissionGroup().viewPermission)
                || hasPermission(PssPermission.VIDEO_EDIT_SAVED_SEARCH);
    }
    
    // Keeps the input's iteration order, which getCategorisedSavedSearches relies on to keep the
    // order of searches inside each category.
    public List<VideoFileSavedSearchAdto> createSavedSearchAdtos(Collection<VideoFileSavedSearch> savedSearches) {
        List<VideoFileSavedSearchAdto> adtos = new ArrayList<>();
        for (VideoFileSavedSearch search : savedSearches) adtos.add(createSavedSearchAdto(search));
        return adtos;
    }
    
    // Used only for new searches. When the DTO has no permission group, the entity's group is left
    // as it is.
    private void updateFromAdto(VideoFileSavedSearch search, VideoFileSavedSearchAdto adto) {
        search.setName(adto.name);
        search.setCategory(adto.category);
        if (adto.permissionGroup != null) search.setPermissionGroup(CustomField.FieldPermGroup.fromOrdinal(adto.permissionGroup.id));
        search.setPositionInList(adto.positionInList);
        search.setFilter(adto.filter);
    }
    
    // Moves a search to newCategory at newPos in its own context and renumbers the whole list
    // 0..n-1. The index of each search in getAll's list stands for its position, and newPos is
    // read against that list as it was before the search was taken out.
    private void moveTo(VideoFileSavedSearch savedSearch, String newCategory, int newPos) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            List<VideoFileSavedSearch> savedSearches = ctxt.db.videoFileSavedSearches.getAll();
            
            String oldCategory = savedSearch.getCategory();
            int curPos = savedSearch.getPositionInList();
            
            // Both bounds are positions within the new category, looked up before the search's own
            // category is changed.
            int startOfCategoryPos = ctxt.db.videoFileSavedSearches.startOfCategory(newCategory);
            int endOfCategoryPos = ctxt.db.videoFileSavedSearches.endOfCategory(newCategory);
            
            boolean changeCategory = !StringUtil.areEqual(oldCategory, newCategory);
            // Example: a search at 4 is the last of A, and B starts at 5; asking for B at 5 makes
            // it B's first search while it stays at 4. In the mirror case, the first search of B
            // at 5 asked for A at 4 becomes A's last search and stays at 5.
            if (changeCategory && (((curPos + 1 == newPos) && (newPos == startOfCategoryPos)) || ((curPos - 1 == newPos) && newPos == endOfCategoryPos))) {
                // Moving by one place onto the edge of the neighbouring category only changes the category;
                // no absolute positions change
                savedSearch.setCategory(newCategory);
                // Returns early, so the renumbering below does not run.
                ctxt.commit();
                return;
            }
            
            // idx is read before the list changes and is the search's current index.
            int idx = savedSearches.indexOf(savedSearch);
            savedSearch.setCategory(newCategory);
            
            // An out-of-range position moves the search to the end of the list.
            // The renumbering below then covers the whole list.
            if (newPos > savedSearches.size()) {
                // Position is past the end, so append
                savedSearches.remove(idx);
                savedSearches.add(savedSearch);
            }
            else {
                // Same category: removing first shifts the later entries forward, so adding at
                // newPos puts the search at newPos, and Math.min keeps the index in bounds when
                // newPos equals the original size. Changed category: the search goes in at
                // newPos-1. Example: with five entries, idx 1 and newPos 3, the search ends at
                // index 3 in the same category, or at index 2 when the category changes.
                if (newPos > idx) {
                    // Moving towards the back
                    // If the category has changed, the new index is newPos-1
                    if (changeCategory) {
                        savedSearches.remove(idx);
                        savedSearches.add(newPos-1, savedSearch);
                    }
                    else {
                        savedSearches.remove(idx);  // Remove then add
                        savedSearches.add(Math.min(newPos, savedSearches.size()), savedSearch);
                    }
                }
                else {
                    // Moving towards the front
                    savedSearches.add(newPos, savedSearch);
                    // Example: idx 4 and newPos 1 insert at 1, push the old entry to 5 and remove
                    // it there; newPos equal to idx leaves the order unchanged.
                    savedSearches.remove(idx+1);    // +1 because the insert shifted the old entry one place back
                }
            }
            
            // Set positions
            for (int i = 0; i < savedSearches.size(); i++) savedSearches.get(i).setPositionInList(i);
            
            // All positions rewritten above are stored by this commit.
            ctxt.commit();
        }
    }
    
    // Picks one of four templates by whether the search has a category and whether its filter
    // renders to a non-empty audit string. It passes only the matching arguments, in the order
    // name, category, filter. Example: no category but a filter selects
    // MEDIA_SAVED_SEARCH_ADD_WITH_FILTERS with the arguments [name, filterText].
    private void createAddAudit(VideoFileSavedSearch search) {
        String filterAudit = getFilterAuditString(search.getFilter());

        boolean hasCategory = !StringUtil.isEmpty(search.getCategory());
        boolean hasFilter = !StringUtil.isEmpty(filterAudit);
        
        AuditTemplateType template;
        if (hasCategory) {
            template = hasFilter ? AuditTemplateType.MEDIA_SAVED_SEARCH_ADD_WITH_CATEGORY_AND_FILTERS : AuditTemplateType.MEDIA_SAVED_SEARCH_ADD_WITH_CATEGORY;
        }
        else {
            template = hasFilter ? AuditTemplateType.MEDIA_SAVED_SEARCH_ADD_WITH_FILTERS : AuditTemplateType.MEDIA_SAVED_SEARCH_ADD;
        }
        
        ArrayList<Object> args = new ArrayList<>();
        args.add(search.getName());
        if (hasCategory) args.add(search.getCategory());
        if (hasFilter) args.add(filterAudit);
        
        auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), template, args);
    }
    
    private void createDeleteAudit(VideoFileSavedSearch search) {
        // Only the name of the deleted search is logged.
        auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.MEDIA_SAVED_SEARCH_DELETE, search.getName());
    }
    
    // Nothing is logged when none of the compared fields changed. Position is not compared, so a
    // pure reorder leaves no update entry. The entry names the search by its old name.
    private void createEditAudit(VideoFileSavedSearchAdto before, VideoFileSavedSearchAdto after) {
        List<AuditChange> changes = findEditDifferences(before, after);
            
        if (!changes.isEmpty()) {
            String changeList = changes.stream().map(this::formAuditString).collect(Collectors.joining(", "));
            auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.MEDIA_SAVED_SEARCH_UPDATE, before.name, changeList);
        }
    }
    
    // Example: ('name', 'Old', 'New') gives 'name' changed FROM [Old] TO [New], and a null from
    // value gives 'category' set TO [X].
    private String formAuditString(AuditChange c) {
        return String.format("'%s' %s TO [%s]", c.what, c.from != null ? "changed FROM [" + c.from + "]" : "set", c.to);
    }
    
    // One changed field with its old and new text, later rendered by formAuditString.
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
    
    // Compares name, category, permission group and filter; groups are recorded by their names and
    // filters by their audit strings.
    private List<AuditChange> findEditDifferences(VideoFileSavedSearchAdto before, VideoFileSavedSearchAdto after) {
        List<AuditChange> changes = new ArrayList<>();

        if (!StringUtil.areEqual(before.name, after.name)) {
            changes.add(new AuditChange("name", before.name, after.name));
        }
        if (!StringUtil.areEqual(before.category, after.category)) {
            changes.add(new AuditChange("category", before.category, after.category));
        }
        if (!ObjectUtil.areEqual(before.permissionGroup, after.permissionGroup)) {
            String beforePermissionGroup = before.permissionGroup.name;
            String afterPermissionGroup = after.permissionGroup.name;
            changes.add(new AuditChange("permissionGroup", beforePermissionGroup, afterPermissionGroup));
        }
        if (!ObjectUtil.areEqual(before.filter, after.filter)) {
            String beforeFilter = getFilterAuditString(before.filter);
            String afterFilter = getFilterAuditString(after.filter);
            changes.add(new AuditChange("filter", beforeFilter, afterFilter));
        }
        
        return changes;
    }
    
    // Builds a VideoFileFilter from the stored filter DTO with the caller's visit and the server
    // bundle, only to get a readable audit string from it. Owners, operators and devices go
    // through the wildcard-aware sanitizers, and custom values and the advanced filter are parsed
    // against the MEDIA field set.
    private String getFilterAuditString(VideoFilesSubscriptionAdto filter) {
        CustomFieldSet cfSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        // includeLive and includeUnbookmarked count as true when null, and includeRestricted comes
        // from the caller's VIDEO_LIST_RESTRICTED permission rather than from the filter. A
        // recordingUuid that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException.
        VideoFileFilter.Builder builder = new VideoFileFilter.Builder(getVisit(), getLogic().getServerBundle())
                .setOwners(sanitizeUsersAndGroupsFromNamesWithWildcard(filter.ownerNames))
                .setOperators(sanitizeUsersAndGroupsFromNamesWithWildcard(filter.operatorNames))
                .setDevices(sanitizeDevicesFromWildcards(filter.deviceNames))
                .setCustomFields(cfSet, parseCustomFieldValues(cfSet, filter.customValues))
                .setStart(filter.start)
                .setEnd(filter.end)
                .setText(filter.text, cfSet)
                .setIncludeLive(filter.includeLive == null || filter.includeLive)
                .setIncludeDeleted(filter.includeDeleted)
                .setOwned(filter.owned)
                .setShared(filter.shared)
                .setSupervised(filter.supervised)
                .setIncludeRestricted(hasPermission(PssPermission.VIDEO_LIST_RESTRICTED))
                .setIncludeRedacted(filter.includeRedacted)
                .setIncludeRoutineRecording(filter.includeRoutineRecording)
                .setAudioOnly(filter.audioOnly)
                .setIncludeUnbookmarked(filter.includeUnbookmarked == null || filter.includeUnbookmarked)
                .setLocation(GeoLocationAdto.toLocation(filter.location), filter.radius)
                .setIncludeNoLocation(filter.includeNoLocation)
                .setOnlySharedVideos(filter.onlySharedVideos)
                .setDownloadLocation(filter.downloadLocation)
                .setAdvancedFilter(parseAdvancedFilter(filter.advancedFilter), filter.advancedFilter)
                .setRecordingUuid(filter.recordingUuid != null ? UUID.fromString(filter.recordingUuid) : null)
                .setDeletedNextDays(filter.deletedNextDays)
                .setImportSignature(filter.importSignature)
                .setNewlyShared(filter.newlyShared)
                .setNewlyOwned(filter.newlyOwned)
                .setNewlyDownloaded(filter.newlyDownloaded)
                .setUrn(filter.urn)
                .setMaxDuration(filter.maxDuration)
                .setMinDuration(filter.minDuration)
                .setMaxRecordingDuration(filter.maxRecordingDuration)
                .setMinRecordingDuration(filter.minRecordingDuration)
                .setIncidentStatus(filter.incidentStatus);
        return builder.createAuditString();
    }
    
    private Map<CustomField, Variant.Pair> parseCustomFieldValues(CustomFieldSet cfSet, List<CustomFieldValueAdto> customFieldValues) {
        // Null or empty input returns null without calling the sanitizer.
        if (customFieldValues == null || customFieldValues.isEmpty()) return null;
        return CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), cfSet, customFieldValues);
    }
    
    private Expression parseAdvancedFilter(String advancedFilter) {
        // Null or empty text means no advanced filter and returns null.
        if (StringUtil.isEmpty(advancedFilter)) return null;
        
        CustomFieldSet cfSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        
        try {
            // Parsed in MEDIA_SEARCH mode against the MEDIA field set, with the caller's
            // read-field predicate and locale.
            return ExpressionParser.parse(advancedFilter, cfSet, canReadFieldPredicate(), ExpressionParser.ProcessType.MEDIA_SEARCH, getLocale());
        }
        catch (ExpressionException e) {
            // A parse error becomes a PssWebApplicationException with the key errorAdvancedFilter,
            // carrying the parser's message and annotated source.
            throw new PssWebApplicationException("errorAdvancedFilter", e.getMessage(), e.getAnnotatedSource());
        }        
    }
}
