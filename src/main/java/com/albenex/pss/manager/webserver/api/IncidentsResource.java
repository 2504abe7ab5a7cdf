/*
 * Serves the incidents REST endpoint. It searches and lists incidents, builds unsaved template
 * incidents, creates incidents, registers attachment metadata, builds a clip for a single
 * recording, and imports and exports WebVTT captions; locator methods hand sub-paths to other
 * resources. A search takes its inputs from query parameters or from a saved search and packs them
 * into IncidentFilterParams. It parses the advanced filter into an Expression, builds an
 * IncidentFilter, writes an audit entry, and then queries and maps the summaries inside a
 * read-only context. Creation validates inside one read-only context, calls Logic.updateIncident
 * outside it, and re-reads the stored incident in a fresh context to build the reply. The static
 * DTO helpers group clips by a recording hash, fold AI redaction clips into their originals, set
 * the clip-count field and drop recordings that no clip references; other resources can reuse
 * them.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.vtt.WebVttGenerator;
import com.albenex.pss.manager.export.vtt.WebVttParser;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.ClipBufferCustomFieldAdapter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions.ClipEditMode;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.CaptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentVideoClipAdto;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.vtt.WebVttParseException;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.persistence.Transient;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

import static com.albenex.pss.manager.auth.PssPermission.*;
import static com.albenex.pss.manager.webserver.api.IncidentAllowedActions.ClipEditMode.CLONED;
import static com.albenex.pss.manager.webserver.api.IncidentAllowedActions.ClipEditMode.NEW;

/**
 * This resource represents the top-level endpoint '/incidents'.
 */
@Controller
@Path("/incidents")
@Tag(name = "Incidents")
@IncludeInWadl
@IncludeInOpenApi
@PssPermissionRequired({
        INCIDENT_ACCESS_ALL,
        INCIDENT_ACCESS_OWNED,
        INCIDENT_ACCESS_SHARED,
        INCIDENT_ACCESS_SUPERVISED,
        INCIDENT_ACCESS_DELETED_ALL,
        INCIDENT_ACCESS_DELETED_OWNED,
        INCIDENT_ACCESS_DELETED_SHARED,
        INCIDENT_ACCESS_DELETED_SUPERVISED
})
@SecurityRequirements({
        @SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")
})
public class IncidentsResource extends PssRootResource {
    private final static Log LOG = Log.makeLog();
    // Resolves video IDs for recordingClip; nothing else in this class uses it.
    private final VideoFileProvider videoFileProvider;
    // Only handed on to the saved-search and single-incident sub-resources; audit entries written
    // directly by this class go through getLogic().auditLogic() instead.
    private final AuditLogger auditLogger;

    // Spring supplies both collaborators through this single constructor, since the class is a
    // @Controller with no other constructor.
    public IncidentsResource(VideoFileProvider videoFileProvider, AuditLogger auditLogger) {
        this.videoFileProvider = videoFileProvider;
        this.auditLogger = auditLogger;
    }

    @Path("/savedSearch")
    public IncidentSavedSearchResource savedSearch() {
        // A new sub-resource is built per request and shares this request's resource context, so
        // it sees the same visit and permissions.
        return new IncidentSavedSearchResource(getResourceContext(), auditLogger);
    }

    @Path("/{incidentId:\\d+}")
    public IncidentResource getIncidentResource(@PathParam("incidentId") long incidentId) {
        // The path pattern admits only digits, so the id can never be negative; an id of 0 returns
        // no sub-resource instead of an IncidentResource.
        if (incidentId != 0) {
            return new IncidentResource(getResourceContext(), incidentId, auditLogger);
        } else {
            return null;
        }
    }

    @Path("/customFields")
    @Hidden
    public CustomFieldsResource getCustomFields() {
        // Both custom-field locators build the same resource type and differ only in family:
        // INCIDENT_ALL here, and INCIDENT_ALL_WITH_CLIPS for the clip variant below.
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.INCIDENT_ALL);
    }

    @Path("/customFieldsWithClipFields")
    @Hidden
    public CustomFieldsResource getCustomFieldsWithClipFields() {
        // The field family here also covers clip fields, unlike the plain customFields path above.
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS);
    }

    @GET
    @Description("Retrieves every incident, filtered by users and optionally by query parameters.")
    @Operation(
            summary = "Retrieves every incident, filtered by permissions and optionally by query parameters.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Incidents have been retrieved", content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = IncidentAdto.class)))),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions retrieve the incidents")
            }
    )
    public List<IncidentAdto> getIncidents(
            @QueryParam("savedSearchId") Long savedSearchId,
            @Parameter(description = "Earliest date") @QueryParam("start") Long start,
            @Parameter(description = "Latest date") @QueryParam("end") Long end,
            @Parameter(description = "List of owners") @QueryParam("owners") List<String> ownerNames,
            @Parameter(description = "List of device operators") @QueryParam("operators") List<String> operatorNames,
            @Parameter(description = "List of device names") @QueryParam("devices") List<String> deviceNames,
            @Parameter(description = "Text match") @QueryParam("text") String text,
            @Parameter(description = "Include incidents owned by me") @QueryParam("owned") boolean owned,
            @Parameter(description = "Include incidents shared with me") @QueryParam("shared") boolean shared,
            @Parameter(description = "Include incidents supervised by me") @QueryParam("supervised") boolean supervised,
            @Parameter(description = "Max number of incidents") @QueryParam("limit") Integer limit,
            @Parameter(description = "Include non deleted incidents") @QueryParam("includeLive") @DefaultValue("true") boolean includeLive,
            @Parameter(description = "Include deleted incidents") @QueryParam("includeDeleted") boolean includeDeleted,
            @Parameter(description = "Include incidents from sites") @QueryParam("siteIncidents") @DefaultValue("true") boolean includeSiteIncidents,
            @Parameter(description = "Show current incidents") @QueryParam("recentlyEdited") boolean recentlyEdited,
            @Parameter(description = "Only show shared incidents") @QueryParam("onlySharedIncidents") boolean onlySharedIncidents,
            @Parameter(description = "Only show external links") @QueryParam("onlyExternalLinks") boolean onlyExternalLink,
            @Parameter(description = "Only show active external links") @QueryParam("onlyActiveExternalLinks") boolean onlyActiveExternalLink,
            @Parameter(description = "Advanced filter text match") @QueryParam("advancedFilter") String advancedFilter,
            @Parameter(description = "Search as") @QueryParam("searchAs") String searchAs,
            @Parameter(description = "Search incidents recently shared with the logged in user.") @QueryParam("newlyShared") boolean newlyShared,
            @Parameter(description = "Search incidents recently owned by the logged in user.") @QueryParam("newlyOwned") boolean newlyOwned,
            @Parameter(description = "Search incidents based upon clip transcripts.") @QueryParam("transcriptTextContains") String transcriptTextContains
    ) {
        // Fetched before the branch because both paths sanitize their custom-field values against
        // this same set.
        CustomFieldSet fieldSet = getCustomFieldSet();
        HashMap<CustomField, Variant.Pair> customFields;
        // A saved search replaces almost every query parameter. owners, operators and devices are
        // replaced only when the saved list is non-empty, so a saved search with no owners keeps
        // any owners given on the query string. searchAs, newlyShared, newlyOwned and
        // includeSiteIncidents always come from the query.
        if (savedSearchId != null) {
            // Goes through the saved-search resource's own getter, so the saved search is loaded
            // under that resource's rules, not read straight from the database.
            IncidentSavedSearchAdto savedSearch = new IncidentSavedSearchResource(getResourceContext(), auditLogger).getSavedSearch(savedSearchId);
            // start and end are overwritten even when the saved values are null, which clears any
            // range passed on the query string.
            start = savedSearch.filter.start;
            end = savedSearch.filter.end;
            if (!CollectionUtil.isEmpty(savedSearch.filter.owners)) {
                ownerNames = savedSearch.filter.owners;
            }
            if (!CollectionUtil.isEmpty(savedSearch.filter.operators)) {
                operatorNames = savedSearch.filter.operators;
            }
            if (!CollectionUtil.isEmpty(savedSearch.filter.devices)) {
                deviceNames = savedSearch.filter.devices;
            }
            text = savedSearch.filter.text;
            owned = savedSearch.filter.owned;
            shared = savedSearch.filter.shared;
            supervised = savedSearch.filter.supervised;
            // A saved limit also overrides the query limit, including a null saved limit.
            limit = savedSearch.filter.limit;
            includeLive = savedSearch.filter.includeLive;
            includeDeleted = savedSearch.filter.includeDeleted;
            recentlyEdited = savedSearch.filter.recentlyEdited;
            onlySharedIncidents = savedSearch.filter.onlySharedIncidents;
            onlyExternalLink = savedSearch.filter.onlyExternalLinks;
            onlyActiveExternalLink = savedSearch.filter.onlyActiveExternalLinks;
            advancedFilter = savedSearch.filter.advancedFilter;
            transcriptTextContains = savedSearch.filter.transcriptTextContains;
            // Custom values come from the saved filter, not the request, and are sanitized against
            // the current field set and visit.
            customFields = CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), fieldSet, savedSearch.filter.customValues);
        } else {
            // Without a saved search, custom-field criteria are read from this request's query
            // parameters and sanitized the same way.
            customFields = CustomFieldResourceUtil.sanitizeCustomFieldValues(getVisit(), fieldSet, CustomFieldResourceUtil.getCustomFieldQueryParams(this));
        }
        // The expression slot starts null; doPerformGet fills it after parsing the advanced filter
        // text.
        IncidentFilterParams params = new IncidentFilterParams(
                start, end, ownerNames, operatorNames, deviceNames, text,
                owned, shared, supervised, limit, includeLive, includeDeleted, includeSiteIncidents, recentlyEdited,
                onlySharedIncidents, onlyExternalLink, onlyActiveExternalLink, advancedFilter, searchAs, newlyShared, newlyOwned, transcriptTextContains,
                fieldSet, customFields, null
        );
        // Permission checks on the transcript search and advanced-filter parsing happen in
        // doPerformGet, after all sources of input have been merged.
        return doPerformGet(params);
    }

    // Immutable bundle of every merged search input, passed from getIncidents through doPerformGet
    // to retriveIncidentsWithFilter. expression is derived from advancedFilter and is null until
    // doPerformGet sets it.
    private record IncidentFilterParams(
            Long start,
            Long end,
            List<String> ownerNames,
            List<String> operatorNames,
            List<String> deviceNames,
            String text,
            boolean owned,
            boolean shared,
            boolean supervised,
            Integer limit,
            boolean includeLive,
            boolean includeDeleted,
            boolean includeSiteIncidents,
            boolean recentlyEdited,
            boolean onlySharedIncidents,
            boolean onlyExternalLink,
            boolean onlyActiveExternalLink,
            String advancedFilter,
            String searchAs,
            boolean newlyShared,
            boolean newlyOwned,
            String transcriptTextContains,
            CustomFieldSet fieldSet,
            HashMap<CustomField, Variant.Pair> customFields,
            Expression expression
    ) {
        /**
         * Records cannot be changed, so this copies every component and swaps only the parsed
         * expression in.
         */
        IncidentFilterParams withExpression(Expression expression) {
            return new IncidentFilterParams(start, end, ownerNames,
                    operatorNames,
                    deviceNames, text, owned,
                    shared, supervised, limit,
                    includeLive, includeDeleted, includeSiteIncidents,
                    recentlyEdited, onlySharedIncidents, onlyExternalLink,
                    onlyActiveExternalLink, advancedFilter,
                    searchAs, newlyShared, newlyOwned,
                    transcriptTextContains, fieldSet, customFields, expression);
        }
    }

    private List<IncidentAdto> doPerformGet(IncidentFilterParams params) {
        // Checked first, so a request that searches transcripts without
        // INCIDENT_SEARCH_ASSISTED_TRANSCRIPTION fails with 403 before any parsing or querying.
        if (StringUtil.isNotEmpty(params.transcriptTextContains()) && !hasPermission(INCIDENT_SEARCH_ASSISTED_TRANSCRIPTION)) {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("No permission to search by transcript").build());
        }

        Expression expression = null;
        // Trimming first means a filter of only spaces yields no expression; the raw text is still
        // passed on untouched to setRawAdvancedFilter.
        if (StringUtil.isNotEmpty(StringUtil.trimToEmpty(params.advancedFilter()))) {
            try {
                // The parser is limited to fields the caller can read and runs in incident-search
                // mode with the request locale, so field names are matched in the user's language.
                expression = ExpressionParser.parse(params.advancedFilter(), params.fieldSet(), canReadFieldPredicate(), ExpressionParser.ProcessType.INCIDENT_SEARCH, getLocale());
            } catch (ExpressionException e) {
                // A parse failure becomes an "errorAdvancedFilter" error that carries the parser
                // message and the annotated source, so the client can show where the filter text
                // went wrong.
                throw new PssWebApplicationException("errorAdvancedFilter", e.getMessage(), e.getAnnotatedSource());
            }
        }
        // The parsed expression is attached to a copy of the params; the original record is left
        // unchanged.
        return retriveIncidentsWithFilter(params.withExpression(expression));
    }

    private List<IncidentAdto> retriveIncidentsWithFilter(IncidentFilterParams params) {
        // With searchAs set, the provider may stand for another user. The filter is then built for
        // that provider, including the INCIDENT_LIST_RESTRICTED_ALL check, while visible result
        // fields below still follow the caller's visit. setIncludePushed is driven by the
        // includeDeleted flag, and start and end are converted from epoch longs by
        // dateTimeFromLong.
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(params.searchAs());
        IncidentFilter.Builder builder = new IncidentFilter.Builder(provider, getLogic().getServerBundle())
                .setOwners(sanitizeUsersAndGroupsFromNames(params.ownerNames())).setOperators(sanitizeUsersAndGroupsFromNames(params.operatorNames()))
                .setDevices(sanitizeDevicesFromWildcards(params.deviceNames()))
                .setCustomFields(params.customFields())
                .setStart(dateTimeFromLong(params.start()), params.fieldSet()).setEnd(dateTimeFromLong(params.end()), params.fieldSet())
                .setFreeText(params.text(), params.fieldSet()).setIncludeLive(params.includeLive()).setIncludeDeleted(params.includeDeleted())
                .setOwned(params.owned()).setShared(params.shared()).setSupervised(params.supervised())
                .setIncludeAllRestricted(hasPermission(INCIDENT_LIST_RESTRICTED_ALL, provider))
                .setRecentlyEdited(params.recentlyEdited()).setOnlySharedIncidents(params.onlySharedIncidents())
                .setOnlyExternalLink(params.onlyExternalLink()).setOnlyActiveExternalLink(params.onlyActiveExternalLink())
                .setIncludePushed(params.includeDeleted())
                .setIncludeSiteIncidents(params.includeSiteIncidents())
                .setAdvancedFilter(params.expression())
                .setRawAdvancedFilter(params.advancedFilter())
                .setNewlyShared(params.newlyShared())
                .setNewlyOwned(params.newlyOwned())
                .withTranscriptContains(params.transcriptTextContains());
        // Per-user stats are loaded only for the newly shared or newly owned searches, and they
        // belong to the provider's logged-in user, who may be the searchAs user.
        if (params.newlyShared() || params.newlyOwned()) {
            builder.setPssUserStats(getLoggedInUserStats(provider.getLoggedInUser().getPssUser()));
        }

        // Deleted incidents are limited to a recent window: the limit is now minus the deletion
        // policy's keep-for seconds. For example, a keep-for of 86400 gives a limit 24 hours
        // before now.
        if (params.includeDeleted()) {
            // The limit is computed in the JVM's default time zone and locale, not the client's.
            Date limitDate = DateUtil.nSecondsBefore(DateUtil.getNow(), getLogic().getSettings().getDeletionPolicy().getKeepForSecsAfterRemovedFromIncident(), TimeZone.getTimeZone(ZoneId.systemDefault()), Locale.getDefault());
            builder.setRecentlyDeletedLimit(limitDate);
        }

        // The audit text comes from the builder, so it records the criteria as the builder saw
        // them.
        IncidentFilter filter = builder.build();
        // The audit entry is written before the query runs, so a search is logged even if the
        // query then fails.
        addSearchAuditEntry(builder.createAuditString());
        // The context stays open until the DTOs are built, because the mapping step reads from the
        // summaries returned inside it.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Results are always ordered most recently updated first; no request parameter changes
            // this.
            IncidentDao.IncidentOrder order = IncidentDao.IncidentOrder.MOST_RECENTLY_UPDATED;
            // Visibility here is decided by the caller's visit, not by the searchAs provider.
            List<CustomField> fields = params.fieldSet().getVisibleFields(getVisit());
            // Only fields flagged for table display are fetched and returned, which keeps list
            // rows to the columns the table shows.
            List<CustomField> resultFields = fields.stream().filter(CustomField::showInTables).toList();
            // limit may be null, whether from the query or from a saved search, and is passed
            // through as given.
            List<IncidentSummary> incidents = ctxt.db.incidents.find(filter, resultFields, params.limit(), order);
            // Listed incidents are existing records, so they are mapped in EXISTING mode.
            return createIncidentJson(getLogic(), incidents, resultFields, getVisit(), ClipEditMode.EXISTING, getLocale());
        }
    }

    private CustomFieldSet getCustomFieldSet() {
        // Search always uses the INCIDENT_ALL family, so saved-search and query custom values are
        // checked against the same fields.
        return getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
    }

    @PssPermissionRequired({
            INCIDENT_CREATE_EMPTY,
            INCIDENT_CREATE_FROM_EVIDENCE,
            INCIDENT_CREATE_FROM_INCIDENT,
            INCIDENT_CLONE_ALL,
            INCIDENT_CLONE_OWNED,
            INCIDENT_CLONE_SUPERVISED,
            INCIDENT_CLONE_SHARED
    })
    @Path("template")
    @GET
    @Operation(
            summary = "Retrieves a template on an incident",
            description = "Retrieves a template of an incident. It is possible to duplicate an incident, turn it into a nested incident or add videos to the incident using the query parameters.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Incident template has been created", content = @Content(mediaType = "application/json", schema = @Schema(implementation = IncidentAdto.class))),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions create the incident template")
            }
    )
    @HideInWadl
    public IncidentAdto getTemplateIncident(
            @QueryParam("videoId") List<Long> videoIds,
            @QueryParam("incidentId") long incidentId,
            @QueryParam("childIncidentId") List<Long> childIncidentIds,
            @QueryParam("wholeRecording") boolean wholeRecording,
            @QueryParam("sameOperatorFootage") boolean sameOperatorFootage,
            @QueryParam("mgroupid") String mgroupid
    ) {
        // Records the edit mode of each clip added to the template. The response reads it through
        // cem::get, so a clip that is not in the map gets a null mode.
        HashMap<IncidentVideoClip, IncidentAllowedActions.ClipEditMode> cem = new HashMap<>();
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // The template is a transient incident with an empty name and the default owner; this
            // method never saves it.
            Incident templateIncident = new Incident("", getDefaultObjectOwner(), null);
            VideoFile vf = null;
            List<CustomField> customFields = null;
            IncidentAllowedActions.ClipEditMode incidentEditMode;
            // The first matching source wins: a positive incidentId clones, otherwise videoIds,
            // otherwise childIncidentIds, otherwise an empty template. For example, incidentId=5
            // with videoIds=[1] clones incident 5 and ignores the videos.
            if (incidentId > 0) {
                Incident duplicateFrom = ctxt.db.incidents.get(incidentId);
                if (duplicateFrom == null) {
                    // An unknown source incident is reported as a bad request, not as not found.
                    throw badRequest("Incident " + incidentId + " does not exist");
                }

                // Cloning is decided by the allowed actions on the visible source incident, not by
                // the class-level permission list alone.
                if (!getAllowedActionsForExistingVisibleIncident(duplicateFrom).canClone()) {
                    throw new PssWebApplicationException("errorNoPermissionDuplicatePermission");
                }
                incidentEditMode = ClipEditMode.CLONED;

                for (IncidentVideoClip srcClip : duplicateFrom.getClips()) {
                    // A clip is skipped if any of its files is AI-redacted; only clips with no
                    // redacted file are copied into the template.
                    boolean isRedactedClip = srcClip.getVideoFiles().stream().anyMatch(VideoFile::isAiRedacted);
                    if (!isRedactedClip) {
                        // Each kept clip is a new IncidentVideoClip built from the source clip,
                        // and cem marks it CLONED.
                        IncidentVideoClip clip = new IncidentVideoClip(srcClip);
                        templateIncident.addClip(clip);
                        cem.put(clip, ClipEditMode.CLONED);
                    }
                }

                // Child incidents are added by reference, and only when nested incidents are
                // enabled.
                if (PssOptionalFeature.hasNestedIncident()) {
                    for (Incident child : duplicateFrom.getChildIncidents()) {
                        templateIncident.getChildIncidents().add(child);
                    }
                }
                // Each value is wrapped in a new Variant, so editing the template's properties
                // cannot change the Variant objects held by the source incident.
                HashMap<CustomField, Variant> properties = new HashMap<>();
                for (Map.Entry<CustomField, Variant> e : duplicateFrom.getProperties().entrySet()) {
                    properties.put(e.getKey(), new Variant(e.getValue()));
                }

                // The clone keeps the source's location and composite video config; the second
                // argument is passed as null.
                templateIncident.update(duplicateFrom.getLocation(), null, properties, duplicateFrom.getCompositeVideoConfig());
            } else if (!CollectionUtil.isEmpty(videoIds)) {
                // The class-level annotation accepts any of several create and clone permissions,
                // so each branch checks the permission it actually needs.
                if (!hasPermission(INCIDENT_CREATE_FROM_EVIDENCE)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                incidentEditMode = ClipEditMode.NEW;
                // Loaded here to map video properties; the default-value step below reuses this
                // list instead of querying again.
                customFields = ctxt.db.customFields.find(false, true, CustomFieldFamily.INCIDENT_ALL);

                final ArrayList<IncidentVideoClip> selectedVideoPropertiesClips = new ArrayList<>();
                final ArrayList<IncidentVideoClip> allClipsList = new ArrayList<>();
                // One video can give several clips depending on wholeRecording and
                // sameOperatorFootage. Every clip is added to the template, but only clips that
                // contain the requested video file feed the property mapping.
                for (long videoId : videoIds) {
                    IncidentResource.createNewClips(this, ctxt, videoId, wholeRecording, sameOperatorFootage)
                            .forEach(clip -> {
                                if (clip.getVideoFiles().stream().anyMatch(cvf -> cvf.getId() == videoId)) {
                                    selectedVideoPropertiesClips.add(clip);
                                }
                                allClipsList.add(clip);
                            });
                }

                // Sorting by start time orders clips from different requested videos
                // chronologically. For example, video 7 starting at 10:00 and video 3 starting at
                // 09:00 end up with video 3's clips first.
                allClipsList.sort(Comparator.comparing(IncidentVideoClip::getStartTimeStamp));
                allClipsList.forEach(clip -> {
                    templateIncident.addClip(clip);
                    cem.put(clip, NEW);
                });
                // Incident properties are derived only from clips that contain a selected video,
                // not from extra clips pulled in from the same recording.
                Map<CustomField, Variant> properties = IncidentLogic.mapVideoPropertiesToIncident(customFields, selectedVideoPropertiesClips, getLocale());
                // The GeoLocation cast picks the intended update overload when passing a null
                // location.
                templateIncident.update((GeoLocation)null, null, properties, null);
            } else if (!CollectionUtil.isEmpty(childIncidentIds)) {
                if (!hasPermission(INCIDENT_CREATE_FROM_INCIDENT)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                incidentEditMode = ClipEditMode.NEW;
                // The child incidents are attached to the template itself.
                IncidentResource.createNewChildIncidents(this, ctxt, templateIncident, childIncidentIds, true);
            } else {
                if (!hasPermission(INCIDENT_CREATE_EMPTY)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                incidentEditMode = ClipEditMode.NEW;
            }

            // Only non-clone templates receive defaults; a clone keeps exactly the properties
            // copied from its source.
            if (incidentId <= 0) {
                Map<CustomField, Variant> properties = templateIncident.getProperties();
                if (customFields == null) {
                    customFields = ctxt.db.customFields.find(false, true, CustomFieldFamily.INCIDENT_ALL);
                }

                // Each field the template lacks is filled with its default value. The key is put
                // even when the default is null, so every field appears in the response.
                for (CustomField customField : customFields) {
                    if (!properties.containsKey(customField)) {
                        Variant defaultValue = customField.getDefaultValue();
                        if (defaultValue == null && CustomFields.isIncidentTimeField(customField)) {
                            if (vf != null && vf.getStartTimeStamp() != null && incidentId == 0) {
                                defaultValue = Variant.timestamp(vf.getStartTimeStamp());
                            }
                        }
                        properties.put(customField, defaultValue);
                    }
                }
            }
            // The clip modes recorded in cem are looked up per clip while the DTO is built; the
            // incident as a whole uses the branch's edit mode.
            IncidentAdto adto = createIncidentJson(this, templateIncident, getMediaGroup(mgroupid), cem::get, incidentEditMode);
            if (incidentId > 0) {
                // Returning clonedFromId lets the client send it back to createIncident, which
                // then takes its clone path.
                adto.clonedFromId = incidentId;
            }
            return adto;
        }
    }

    @POST
    @Path("attachments")
    @PssPermissionRequired({
            INCIDENT_ADD_ATTACHMENT_ALL,
            INCIDENT_ADD_ATTACHMENT_OWNED,
            INCIDENT_ADD_ATTACHMENT_SHARED,
            INCIDENT_ADD_ATTACHMENT_SUPERVISED
    })
    @Description("Create a new attachment definition and returns the details.  The file can then be posted to /api-upload/attachment/[ID] " +
            "where [ID] is the id returned in the response.  Note that the Content-Length http header must be sent in the file upload.")
    @Operation(
            summary = "Uploads the 'metadata' for an incident attachment and provides an ID to upload the file to.",
            description = "Uploads the 'metadata' for an incident attachment and provides an ID to upload the file to. The file can be posted to /api-upload/attachment/[ID] (separate from this API) where [ID] is the id returned in the response. Note that the Content-Length http header must be sent in the file upload.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Attachment 'metadata' has been created and ready to accept the file", content = @Content(mediaType = "application/json", schema = @Schema(implementation = AttachedFileUploadMetadataAdto.class))),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions create an incident attachment")
            }
    )
    public AttachedFileUploadMetadataAdto createAttachment(AttachedFileUploadMetadataAdto data) {
        // The attachment type is fixed to ATTACHMENT; the upload endpoint later receives the file
        // under the id returned here.
        return createAttachedFile(data, AttachedFile.AttachmentType.ATTACHMENT);
    }

    @PssPermissionRequired({
            INCIDENT_CREATE_EMPTY,
            INCIDENT_CREATE_FROM_EVIDENCE,
            INCIDENT_CREATE_FROM_INCIDENT,
            INCIDENT_CLONE_ALL,
            INCIDENT_CLONE_OWNED,
            INCIDENT_CLONE_SUPERVISED,
            INCIDENT_CLONE_SHARED
    })
    @POST
    @Description("Creates a new incident")
    @Operation(
            summary = "Create a new incident and returns the details.",
            description = "Create a new incident and returns the details. It is advised to first build a template of the incident using '/incidents/template' and make further edits before creating the incident.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Created the incident", content = @Content(mediaType = "application/json", schema = @Schema(implementation = IncidentAdto.class))),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions create an incident")
            }
    )
    public IncidentAdto createIncident(
            @Parameter(schema = @Schema(implementation = IncidentAdto.class), description = "Incident to create")
            IncidentAdto incidentDto) {
        // An empty request body is rejected before any owner or permission lookup.
        if (incidentDto == null) {
            throw noData();
        }
        Incident incident;
        IncidentAllowedActions.ClipEditMode incidentEditMode;

        // The owner is resolved and checked before any database context is opened.
        PssUserOrGroup owner = getOwnerForCreateIncident(Optional.ofNullable(incidentDto.owner));
        incident = new Incident(null, owner, null);

        Incident clonedFrom = null;
        LinkedList<CalipsaRedactionLogic.ClipToRenderMapping> redactionReassociations;
        HashMap<IncidentVideoClip, Long> clonedFromClipMap;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {

            // With clonedFromId set, canClone on the source decides alone; the per-content create
            // permissions below apply only to non-cloned creation.
            if (incidentDto.clonedFromId != null) {
                clonedFrom = ctxt.db.incidents.getWithJoins(incidentDto.clonedFromId);
                if (clonedFrom == null) {
                    // A clonedFromId that does not exist gives 400, the same as the template
                    // endpoint.
                    throw badRequest("Invalid clonedFromId");
                }
                if (!getAllowedActionsForExistingVisibleIncident(clonedFrom).canClone()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                incidentEditMode = ClipEditMode.CLONED;
            } else {
                // Creating from evidence needs its own permission whenever clips are sent.
                if (!CollectionUtil.isEmpty(incidentDto.clips) && !hasPermission(INCIDENT_CREATE_FROM_EVIDENCE)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // Sending child incidents needs INCIDENT_CREATE_FROM_INCIDENT. A body with both
                // clips and children must pass both checks.
                if (!CollectionUtil.isEmpty(incidentDto.children) && !hasPermission(INCIDENT_CREATE_FROM_INCIDENT)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // Only a body with neither clips nor children needs INCIDENT_CREATE_EMPTY.
                if (CollectionUtil.isEmpty(incidentDto.clips) && CollectionUtil.isEmpty(incidentDto.children) && !hasPermission(INCIDENT_CREATE_EMPTY)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                incidentEditMode = ClipEditMode.NEW;
            }
            // Actions are worked out for the new, unsaved incident in the chosen mode and limit
            // which DTO fields the update may apply.
            IncidentAllowedActions actions = getAllowedActionsForVisibleIncident(incident, incidentEditMode);
            IncidentResource.UpdateIncidentEntityFromDtoResult result = IncidentResource.updateIncidentEntityFromDto(
                    this, incident, incidentDto, getVisit(), incidentEditMode, clonedFrom != null, actions);
            // Both results are copied into this method's own collections while the context is
            // still open, and they are then passed to updateIncident.
            redactionReassociations = new LinkedList<>(result.redactionMappings());
            clonedFromClipMap = new HashMap<>(result.clonedFromClipMap());
        }
        // The edit checker is built from create-time actions with no playback threshold, separate
        // from the actions used for the DTO mapping.
        IncidentEditPermissionChecker checker = new IncidentEditPermissionChecker(this,
                IncidentAllowedActions.getForCreate(getVisit(), incidentEditMode, null), true);
        final PssLoggedInUser thisUser = getAuthenticatedUser();
        // The save runs outside the read-only context. The authenticated user's incident shares
        // are applied, or null when no user is authenticated.
        getLogic().updateIncident(incident, clonedFrom, clonedFromClipMap, getAuditSession(), checker, null, thisUser != null ? thisUser.getIncidentShares() : null, redactionReassociations);

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Re-read by id in a fresh context so the reply reflects the stored incident, with
            // every clip shown as EXISTING.
            incident = ctxt.db.incidents.get(incident.getId());
            return createIncidentJson(this, incident, getMediaGroup(incidentDto.mgroupid), clip -> ClipEditMode.EXISTING, ClipEditMode.EXISTING);
        }
    }

    private PssUserOrGroup getOwnerForCreateIncident(Optional<UserNameAdto> nameAdto) {
        // The default owner is used unless the body names one.
        PssUserOrGroup owner = getDefaultObjectOwner();
        if (nameAdto.isPresent()) {
            // The named owner is sanitized with an error key that applies when the name cannot be
            // used as an incident owner.
            PssUserOrGroup sanitisedUser = sanitizeUserFromDto(nameAdto.get(), true, "errorIncidentOwnerGroup");

            // An explicit owner different from the default needs a change-owner permission. For
            // example, a user without either permission who names another user gets 400, but
            // naming themselves passes.
            if (!hasPermission(INCIDENT_CHANGE_OWNER_ALL) && !hasPermission(INCIDENT_CHANGE_OWNER_OWNED) && !ObjectUtil.areEqual(sanitisedUser, owner)) {
                throw badRequest("You do not have permission to set the owner on a new incident");
            }

            owner = sanitisedUser;
        }
        // A null owner, whether default or sanitized, cannot create an incident and raises
        // "errorFakeUserCannotCreateIncident".
        if (owner == null) {
            throw new PssWebApplicationException("errorFakeUserCannotCreateIncident");
        }

        return owner;
    }

    static IncidentAdto createIncidentJson(PssResource resource, Incident incident, MediaGroup mediaSource,
                                           Function<IncidentVideoClip, IncidentAllowedActions.ClipEditMode> getClipMode,
                                           IncidentAllowedActions.ClipEditMode incidentEditMode) {
        // The media batch is opened for this response's media cookie target and is closed by
        // try-with-resources as soon as the DTO is built.
        try (
                MediaGroupBatch mediaBatch = mediaSource.createBatch(false, resource.getResponseMediaCookieTarget());
        ) {
            return createIncidentAdto(incident, getClipMode, incidentEditMode, resource.getLogic(), resource.getVisit(), resource.getLocale(), mediaBatch);
        }
    }

    private static IncidentAdto createIncidentAdto(Incident incident,
                                 Function<IncidentVideoClip, IncidentAllowedActions.ClipEditMode> getClipMode,
                                 IncidentAllowedActions.ClipEditMode incidentEditMode, Logic logic,
                                 PssVisit visit, CFLocale locale,
                                 MediaGroupBatch mediaBatch) {
        SettingsController settings = logic.getSettings();
        boolean hasCentre = settings.getVdsConnectToServer();
        boolean isCvm = settings.isCentralManager();
        Instant playbackReasonRequiredThreshold = settings.getPlaybackReasonRequiredRecordingTimeThreshold();
        // A transient incident has no stored state to judge, so it gets create-time actions; a
        // saved incident gets actions computed from its own record.
        IncidentAllowedActions actions = incident.isTransient()
                ? IncidentAllowedActions.getForCreate(visit, incidentEditMode, playbackReasonRequiredThreshold)
                : new IncidentAllowedActions(incident, visit, incidentEditMode, playbackReasonRequiredThreshold);

        CustomFieldSet cfSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
        // Custom-field DTOs are built through the same actions, so fields the caller may not see
        // are handled there.
        ArrayList<CustomFieldAdto> adtoFields = CustomFieldResourceUtil.createAdtos(incident, cfSet, actions, visit.getClientBundle(), locale);
        ArrayList<IncidentVideoClipAdto> adtoClips = new ArrayList<>();
        ArrayList<IncidentRecordingAdto> adtoRecordings = new ArrayList<>();
        // With grouping on, clips are keyed by their recording hash. The LinkedHashMap keeps
        // groups in the order each hash is first seen.
        boolean groupClipsByRecording = settings.get().getGroupIncidentClipsByRecording();
        if (groupClipsByRecording) {
            LinkedHashMap<String, List<IncidentVideoClip>> groupedClips = new LinkedHashMap<>();
            List<IncidentVideoClip> clips = incident.getClips();
            for (IncidentVideoClip clip : clips) {
                List<IncidentVideoClip> grouped = groupedClips.computeIfAbsent(generateClipGroupHash(clip), s -> new ArrayList<>());
                grouped.add(clip);
            }

            // Recording DTOs are built with their clips; the clips are then moved into the flat
            // list and cleared from each recording, so every clip appears only once and recordings
            // carry only group data.
            adtoRecordings.addAll(createIncidentRecordingAdtos(logic, visit, mediaBatch, actions, getClipMode, groupedClips, locale));
            adtoRecordings.forEach(recording -> {
                adtoClips.addAll(recording.clips);
                recording.clips.clear();
            });
        } else {
            // Without grouping, each clip is mapped directly and no recording DTOs are produced.
            adtoClips.addAll(incident.getClips().stream().map(clip -> createIncidentVideoClipAdto(logic, visit, mediaBatch, clip, getClipMode, actions, locale)).toList());
        }
        // Redaction clips are embedded before counting and purging. For example, 3 clips where one
        // is a redaction clip give a count of "2", and a recording used only by that redaction
        // clip is then dropped.
        embedRedactionClips(adtoClips);
        updateClipCountCustomFieldForClipAdtos(adtoFields, adtoClips);
        purgeUnusedRecordings(adtoRecordings, adtoClips);

        IncidentAdto adto = new IncidentAdto(incident, false, adtoFields, adtoClips, adtoRecordings, actions.canSeeShares(), actions.canViewAttachments(), actions.canViewEmptyCustomFields(), actions, hasCentre, isCvm);
        // Children are rendered only when nested incidents are enabled and the incident has
        // children.
        if (PssOptionalFeature.hasNestedIncident()) {
            if (!incident.getChildIncidents().isEmpty()) {
                adto.children = new ArrayList<>();
                for (Incident childIncident : incident.getChildIncidents()) {
                    // Child fields and clips are built with the parent's actions, not actions
                    // computed for the child.
                    ArrayList<CustomFieldAdto> adtoChildFields = CustomFieldResourceUtil.createAdtos(childIncident, cfSet, actions, visit.getClientBundle(), locale);
                    ArrayList<IncidentVideoClipAdto> adtoChildClips = new ArrayList<>();
                    ArrayList<IncidentRecordingAdto> adtoChildRecordings = new ArrayList<>();
                    if (groupClipsByRecording) {
                        LinkedHashMap<String, List<IncidentVideoClip>> groupedClips = new LinkedHashMap<>();
                        List<IncidentVideoClip> childClips = childIncident.getClips();
                        for (IncidentVideoClip childClip : childClips) {
                            String recordingGroupHash = generateClipGroupHash(childClip);
                            List<IncidentVideoClip> grouped = groupedClips.computeIfAbsent(recordingGroupHash, s -> new ArrayList<>());
                            grouped.add(childClip);
                        }
                        // Child clips always use CHILD mode, whatever mode the parent's clips
                        // have.
                        adtoChildRecordings.addAll(createIncidentRecordingAdtos(logic, visit, mediaBatch, actions, clip -> IncidentAllowedActions.ClipEditMode.CHILD, groupedClips, locale));
                        adtoChildRecordings.forEach(recording -> {
                            adtoChildClips.addAll(recording.clips);
                            recording.clips.clear();
                        });
                    } else {
                        childIncident.getClips().stream()
                                .map(clip -> createIncidentVideoClipAdto(logic, visit, mediaBatch, clip, (c) -> IncidentAllowedActions.ClipEditMode.CHILD, actions, locale))
                                .forEach(adtoChildClips::add);
                    }

                    // Each child gets the same embed, count and purge steps as the parent, in the
                    // same order.
                    embedRedactionClips(adtoChildClips);
                    updateClipCountCustomFieldForClipAdtos(adtoChildFields, adtoChildClips);
                    purgeUnusedRecordings(adtoChildRecordings, adtoChildClips);

                    // Child DTOs are marked as children and always have shares, attachments and
                    // empty custom fields turned off.
                    adto.children.add(new IncidentAdto(childIncident, true, adtoChildFields, adtoChildClips, adtoChildRecordings, false, false, false,
                            actions, hasCentre, isCvm));
                }
            }
        }
        return adto;
    }

    /**
     * Moves AI redaction clips out of the list and attaches them to the original clip they were made from.
     */
    public static void embedRedactionClips(List<IncidentVideoClipAdto> clipAdtos) {
        // Only non-redaction clips with an id can be originals. toMap throws on duplicate ids, so
        // clip ids in the list must be unique.
        Map<Long, IncidentVideoClipAdto> originals = clipAdtos.stream()
                .filter(c -> c.id != null)
                .filter(c -> !c.isAiRedactionClip())
                .collect(Collectors.toMap(c -> c.id, c -> c));

        // Every redaction clip is removed from the list whether or not it matched. A clip whose
        // original is missing is logged and dropped, as is one that is neither the latest redacted
        // clip nor the composed clip.
        clipAdtos.removeIf(clip -> {
            boolean isRedaction = clip.isAiRedactionClip();
            if (isRedaction) {
                IncidentVideoClipAdto original = originals.get(clip.redactionProject.originalIncidentClipId);
                if (original == null) {
                    LOG.warn("Redaction Clip %s refers to original clip %s but that doesn't exist in this Incident.", clip.id, clip.redactionProject.originalIncidentClipId);
                } else {
                    // The clip that is the project's latest redaction becomes the original's
                    // redactedClip; earlier redactions match neither id and are dropped.
                    if (ObjectUtil.areEqual(clip.id, clip.redactionProject.latestRedactedClipId)) {
                        // this is a redacted entity.
                        if (original.durationSeconds != clip.durationSeconds) {
                            // A redacted clip whose duration differs from its original's is
                            // flagged as clipped.
                            clip.isClipped = true;
                        }
                        original.redactedClip = clip;
                        return true;
                    } else if (ObjectUtil.areEqual(clip.id, clip.redactionProject.composedClipId)) {
                        original.composedClip = clip;
                        return true;
                    }
                }
                return true;
            }
            return isRedaction;
        });
    }

    static void updateClipCountCustomFieldForClipAdtos(ArrayList<CustomFieldAdto> adtoFields, List<IncidentVideoClipAdto> clips) {
        // Zero clips show as "None", otherwise the count as text; for example, 3 clips give "3".
        final String count = !clips.isEmpty() ? Integer.toString(clips.size()) : "None";
        // Every CLIP_COUNT field gets the same text; other fields are not touched.
        adtoFields.stream()
                .filter(f -> CustomField.CustomFieldFieldType.CLIP_COUNT.equals(f.fieldType))
                .forEach(cc -> cc.value.text = count);
    }

    // Reverses embedRedactionClips. The redacted and composed clips are appended at the end of the
    // list, not at their original positions, and the links on each clip are cleared.
    public static void unembedRedactionClips(List<IncidentVideoClipAdto> clipAdtos) {
        List<IncidentVideoClipAdto> redactionClips = clipAdtos.stream()
                .flatMap(clip -> Stream.of(clip.redactedClip, clip.composedClip))
                .filter(Objects::nonNull)
                .toList();
        clipAdtos.forEach(clip -> {
            clip.redactedClip = null;
            clip.composedClip = null;
        });
        clipAdtos.addAll(redactionClips);
    }

    public static void purgeUnusedRecordings(List<IncidentRecordingAdto> recordings, List<IncidentVideoClipAdto> clips) {
        // A recording survives only if at least one remaining clip carries its recordingGroupId,
        // so this must run after redaction clips have been removed.
        Set<String> activeRecordings = clips.stream().map(c -> c.recordingGroupId).collect(Collectors.toSet());
        recordings.removeIf(r -> !activeRecordings.contains(r.recordingGroupId));
    }

    static List<IncidentRecordingAdto> createIncidentRecordingAdtos(Logic logic, PssVisit visit, MediaGroupBatch mediaBatch,
                                                                    IncidentAllowedActions actions,
                                                                    Function<IncidentVideoClip, ClipEditMode> getClipMode,
                                                                    Map<String, List<IncidentVideoClip>> groupedClips,
                                                                    CFLocale locale) {
        // The grouped clips are turned into recording DTOs by CreateIncidentRecordingsLogic, with
        // the same arguments passed through.
        return CreateIncidentRecordingsLogic.createIncidentRecordingAdtos(logic, visit, mediaBatch, actions, getClipMode, groupedClips, locale);
    }

    public static IncidentVideoClipAdto createIncidentVideoClipAdto(
            Logic logic,
            PssVisit visit,
            MediaGroupBatch mediaBatch,
            IncidentVideoClip clip,
            Function<IncidentVideoClip, IncidentAllowedActions.ClipEditMode> getClipMode,
            IncidentAllowedActions actions,
            CFLocale locale
    ) {
        // Each clip opens its own read-only context, so this can be called from code that holds no
        // context.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            boolean includeLocations = logic.getSettings().hasMapSupport();
            ClipEditMode clipEditMode = getClipMode.apply(clip);
            ThumbnailAdto thumbnail = null;
            // A thumbnail is produced only when the mode allows it now and the clip has at least
            // one file.
            if (actions.canShowClipThumbnailNow(clip, clipEditMode) && !clip.getVideoFiles().isEmpty()) {
                thumbnail = getThumbnailForVideoFile(clip, mediaBatch, logic, visit);
            }
            ArrayList<CustomFieldAdto> clipFieldsAdto = new ArrayList<>();
            // Media custom fields are added only when media properties are enabled.
            if (PssOptionalFeature.hasMediaProps()) {
                CustomFieldSet fields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
                clipFieldsAdto.addAll(CustomFieldResourceUtil.createAdtos(clip, fields, actions, visit.getClientBundle(), true, locale));
            }
            // Geo entries are looked up only with map support; otherwise the DTO gets null.
            List<GeoFixEntry> locationEntries = includeLocations ? ctxt.db.geoFixEntries.find(clip, 30000L) : null;
            // Uses the same hash as the grouping in createIncidentAdto, so purgeUnusedRecordings
            // can match clips to recordings.
            String recordingGroupId = generateClipGroupHash(clip);

            PlayRecordingAdto.PlayAssetInfo playAssetInfo = null;
            // Stream selection data comes from the first local file whose parsed asset info yields
            // a non-null PlayAssetInfo; non-local files are skipped.
            if (actions.canSelectClipStreams(clipEditMode)) {
                for (VideoFile vf : clip.getVideoFiles()) {
                    if (vf.isLocal()) {
                        playAssetInfo = MediaGroupBatchImpl.buildPlayAssetInfo(vf.getParsedAssetInfo());
                        if (playAssetInfo != null) {
                            break;
                        }
                    }
                }
            }

            IncidentVideoClipAdto clipAdto = new IncidentVideoClipAdto(clip, thumbnail, actions, clipEditMode, locationEntries, clipFieldsAdto, recordingGroupId, isClipped(logic, clip), logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_CLIP), playAssetInfo, clip.getAudioStreamIndex(), clip.getVideoStreamIndex());
            // Redaction info is added only when redaction is configured, the clip is saved and the
            // clip is not CLONED, so template and recording clips never get it.
            if (logic.calipsaRedactionLogic().isConfigured() && !clip.isTransient() && clipEditMode != ClipEditMode.CLONED) {
                insertAiRedactionInfo(logic, clip, clipAdto);
            }
            return clipAdto;
        }
    }

    private static void insertAiRedactionInfo(Logic logic, IncidentVideoClip clip, IncidentVideoClipAdto clipAdto) {
        // The time estimate is set before the project lookup, so it is present even when no
        // project is found.
        clipAdto.estimatedAiRedactionTimeMs = logic.calipsaRedactionLogic().estimateRedactionTimeInMsFor(clip);
        Long clipId = clip.getId();
        try (var context = logic.getReadOnlyContext()) {
            // A project recorded directly for this clip takes precedence, and the method stops
            // there.
            RedactionProject redactionProject = context.db.redactionProjects.findForClip(clipId);
            if (redactionProject != null) {
                clipAdto.associateWithAssistedRedaction(redactionProject);
                return;
            }

            // Otherwise the clip may itself be a redacted output; the latest render that produced
            // it links the clip to that render's project.
            Optional.ofNullable(context.db.redactionProjectRenders.findLatestRenderedByRedactedClipId(clipId))
                    .ifPresent(rpr -> clipAdto.associateWithAssistedRedaction(rpr.getRedactionProject()));
        }
    }

    /**
     * returns a hash which can be used to group videos by recording.
     */
    public static String generateClipGroupHash(IncidentVideoClip clip) {
        String recordingGroupId;
        // Video and audio clips with a recording UUID hash the UUID, the recording start in epoch
        // milliseconds (empty if unknown) and the device long id, so clips from one recording on
        // one device share a group.
        UUID uuid = clip.getRecordingIdentifier();
        if (uuid != null && (clip.getMediaType() == VideoFileMediaType.VIDEO || clip.getMediaType() == VideoFileMediaType.AUDIO)) {
            String recordingStartTime = clip.getRecordingStartTimeStamp() == null ? "" : clip.getRecordingStartTimeStamp().getTime() + "";
            String longId = clip.getDevice().getLongId();
            recordingGroupId = DigestUtils.md5Hex(uuid + recordingStartTime + longId);
        } else {
            // Any other clip hashes its sorted file ids, so the same files give the same group
            // whatever their order; for example, ids 12 and 5 are always listed as 5 then 12.
            List<VideoFile> videoFiles = clip.getVideoFiles();
            List<Long> orderedVideos = videoFiles.stream().map(SerializableReplicatableHibernateEntity::getId).sorted().toList();
            String idString = StringUtil.cList(orderedVideos);
            recordingGroupId = DigestUtils.md5Hex(idString);
        }
        return recordingGroupId;
    }

    static ThumbnailAdto getThumbnailForVideoFile(IncidentVideoClip clip, MediaGroupBatch mediaBatch, Logic logic, PssVisit visit) {
        // The clip buffer chooses the file at the clip's start; a clip with no such file has no
        // thumbnail.
        VideoFileClipBuffer clipBuffer = new VideoFileClipBuffer(clip);
        VideoFile vf = clipBuffer.getClipStartVideo();
        if (vf == null) {
            return null;
        }
        ThumbnailAdto thumbnail;
        // A frame thumbnail at offset 0.0 is taken only when the file has video and the buffer is
        // available; otherwise the non-video path is used.
        if (vf.hasVideo() && clipBuffer.isAvailable()) {
            thumbnail = mediaBatch.getThumbnail(clipBuffer, ThumbnailMode.SINGLE, 0.0, null);
        } else {
            thumbnail = getThumbnailForNonVideoFile(clipBuffer, logic, visit);
        }

        return thumbnail;
    }

    static ThumbnailAdto getThumbnailForNonVideoFile(VideoFileClipBuffer clipBuffer, Logic logic, PssVisit visit) {
        ThumbnailAdto thumbnail = null;
        if (clipBuffer.getClipStartVideo() != null) {
            // Non-video media gets a thumbnail built from a custom-field expression chosen by the
            // buffer's media type.
            Expression expr = logic.customFieldsLogic().getThumbnailExpression(clipBuffer.getMediaType());
            // The clip buffer is wrapped as a custom-field source so the expression can read media
            // fields for the visit.
            thumbnail = VideoFilesResource.buildThumbnailAdtoFromExpression(new ClipBufferCustomFieldAdapter(clipBuffer), expr, logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA), visit);
        }
        return thumbnail;
    }

    static List<IncidentAdto> createIncidentJson(Logic logic,
                                                 List<IncidentSummary> incidents,
                                                 List<CustomField> liveCustomFields,
                                                 PssVisit visit,
                                                 ClipEditMode incidentEditMode,
                                                 CFLocale locale) {
        // List variant used by search: works from IncidentSummary rows and the chosen table
        // fields, not full Incident entities.
        List<IncidentAdto> results = new ArrayList<>();
        boolean hasCentre = logic.getSettings().getVdsConnectToServer();
        boolean isCvm = logic.getSettings().isCentralManager();
        for (IncidentSummary incident : incidents) {
            // Actions are computed per incident, because visibility and editing differ from row to
            // row.
            IncidentAllowedActions actions = new IncidentAllowedActions(incident, visit, incidentEditMode);
            results.add(
                    new IncidentAdto(incident, liveCustomFields, actions, visit, hasCentre, isCvm, locale)
            );
        }
        return results;
    }

    private void addSearchAuditEntry(String searchCriteria) {
        // A search with no criteria text is logged under its own template, without a criteria
        // argument.
        if (StringUtil.isEmpty(searchCriteria)) {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.INCIDENT_SEARCH_NO_FILTERS);
        } else {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.INCIDENT_SEARCH_FILTERS, searchCriteria);
        }
    }

    /**
     * Endpoint for retrieving clips via ID number; a "Recording" clip is one which consists of an entire single video.
     *
     * @param videoId the ID of the video we are retrieving as a clip.
     * @param incidentId the ID of the incident we choose to attach the incident to.
     * @return the Incident VideoClip formatted according to UI proscriptions.
     */
    @GET
    @Path("recordingClip/{videoId:\\d+}")
    @PssPermissionRequired(INCIDENT_ADD_RECORDING_CLIP)
    @Operation(
            summary = "Gets a recording clip by video ID for adding to an incident.",
            description = "Retrieves a video clip from a recording that can be added to an incident. " +
                    "The clip is created from the specified video file.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Recording clip has been retrieved", content = @Content(mediaType = "application/json", schema = @Schema(implementation = IncidentVideoClipAdto.class))),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to retrieve the recording clip"),
                    @ApiResponse(responseCode = "404", description = "The specified video file was not found")
            }
    )
    public IncidentVideoClipAdto recordingClip(
            @Parameter(description = "The ID of the video file.") @PathParam("videoId") long videoId,
            @Parameter(description = "The ID of the incident to associate with (optional).") @QueryParam("incidentId") long incidentId,
            @Parameter(description = "The media group ID.") @QueryParam("mgroupid") String mgroupid
    ) {
        // The media group is resolved before the context and batch are opened, and both are closed
        // together when the method ends.
        MediaGroup mediaSource = getMediaGroup(mgroupid);

        try (
                PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext();
                var mediaBatch = mediaSource.createBatch(false, getResponseMediaCookieTarget());
        ) {
            // The file is fetched through the provider; a missing file gives 404.
            VideoFile videoFile = videoFileProvider.getVideoFile(videoId);
            if (videoFile == null) {
                throw new PssWebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }
            Incident incident = null;
            // An incident id is optional and is used only to compute actions; the incident must be
            // visible to the caller.
            if (incidentId > 0) {
                incident = ctxt.db.incidents.get(incidentId);
                if (!getAllowedActionsForExistingVisibleIncident(incident).isVisible()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // The incident is evicted from the session right after the visibility check, so
                // later work in this context does not act on that loaded entity.
                ctxt.db.incidents.evict(incident);

            }
            SettingsController settings = getLogic().getSettings();
            Instant playbackReasonRequiredThreshold = settings.getPlaybackReasonRequiredRecordingTimeThreshold();
            // Actions use CLONED mode, for an existing incident or for a new one.
            IncidentAllowedActions actions = incident == null
                    ? IncidentAllowedActions.getForCreate(getVisit(), CLONED, playbackReasonRequiredThreshold)
                    : new IncidentAllowedActions(incident, getVisit(), CLONED, playbackReasonRequiredThreshold);
            // The clip DTO returns only the first clip built from the video.
            List<IncidentVideoClip> clips = getLogic().incidentLogic().createNewClipsFromVideo(getVisit(), videoFile, true);
            // CLONED mode here also means no AI redaction info is added for this clip.
            return createIncidentVideoClipAdto(getLogic(), getVisit(), mediaBatch, clips.get(0), clip -> CLONED, actions, getLocale());
        } catch (IncidentLogic.IncidentBuildError error) {
            // Clip build errors are turned into web errors by IncidentResource's converter.
            throw IncidentResource.toWebException(error);
        }
    }


    /**
     * Returns true if the clip does not cover its whole recording (or has no videos); false otherwise.
     * <p>
     * We determine this by viewing the entire recording related to the clip, and checking if the
     * clip matches the start and end times of that recording.
     */
    @Transient
    public static boolean isClipped(Logic logic, IncidentVideoClip clip) {
        List<VideoFile> videoFiles = clip.getVideoFiles();
        // A clip with no files counts as clipped.
        if (videoFiles.isEmpty()) {
            return true;
        }
        VideoFile firstVideo = clip.getVideoFiles().get(0);
        // For timed media, the clip must start exactly at its first file and end within 1 ms of
        // its last file. For example, a file ending at 10:00:05.000 and a clip ending at
        // 10:00:05.001 differ by 1 and pass.
        if (!firstVideo.isTimeless() && (!DateUtil.areEqual(firstVideo.getStartTimeStamp(), clip.getStartTimeStamp())
                || Math.abs(videoFiles.get(videoFiles.size() - 1).getEndTimeStamp().getTime() - clip.getEndTimeStamp().getTime()) > 1L)) {
            return true;
        }
        // A first file at index 0 that is marked as the end of its recording holds the whole
        // recording, so there is no need to load the rest.
        if (firstVideo.getIndex() == 0 && firstVideo.isEndOfRecording() != null && firstVideo.isEndOfRecording()) {
            return false;
        }

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Otherwise all files of the same recording are loaded and combined into one buffer.
            List<VideoFile> wholeRecording = ctxt.db.videoFiles.findUnjoinedVideoFilesInSameRecording(firstVideo, null, false);
            VideoFileClipBuffer clipBuffer = VideoFileClipBuffer.of(wholeRecording);
            // The clip covers the recording only if it starts exactly at the buffer start and
            // either the buffer has no end or the ends differ by at most 1 ms.
            if (!(DateUtil.areEqual(clipBuffer.getClipStart(), clip.getStartTimeStamp())
                    && (clipBuffer.getClipEnd() == null
                    || Math.abs(clipBuffer.getClipEnd().getTime() - clip.getEndTimeStamp().getTime()) <= 1L))) {
                return true;
            }
        }
        return false;
    }

    @POST
    @Consumes({MediaType.APPLICATION_OCTET_STREAM})
    @Path("import-captions")
    @PssPermissionRequired({
            INCIDENT_EDIT_ALL,
            INCIDENT_EDIT_OWNED,
            INCIDENT_EDIT_SHARED,
            INCIDENT_EDIT_SUPERVISED
    })
    @Operation(
            summary = "Imports captions from a WebVTT file.",
            description = "Parses and imports captions from a WebVTT (.vtt) file format. " +
                    "The imported captions can be applied to incident video clips.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Captions have been successfully imported", content = @Content(mediaType = "application/json", schema = @Schema(implementation = CaptionsAdto.class))),
                    @ApiResponse(responseCode = "400", description = "The WebVTT file format is invalid or could not be parsed"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to import captions")
            }
    )
    public CaptionsAdto importCaptions(@Parameter(description = "The WebVTT file content.") InputStream webVttFile) {
        try {
            // The parser reads the uploaded body stream directly.
            WebVttParser vttParser = new WebVttParser(webVttFile);
            return new CaptionsAdto(vttParser.parse());
        } catch (WebVttParseException e) {
            LOG.error(e, "Failed to parse Web VTT file");
            // The parser's message reaches the client only when the exception allows it; otherwise
            // a generic invalid-file key is used.
            if (e.isSendMessageToClient()) {
                throw new PssWebApplicationException("errorParsingVttFile", e.getMessage());
            } else {
                throw new PssWebApplicationException("errorParsingVttFileInvalid");
            }
        } catch (IOException e) {
            // I/O failures while reading are reported with their own generic error key.
            LOG.error(e, "Failure while parsing Web VTT file");
            throw new PssWebApplicationException("errorParsingVttFileUnknown");
        }
    }

    @POST
    @Path("export-captions")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @PssPermissionRequired({
            INCIDENT_EDIT_ALL,
            INCIDENT_EDIT_OWNED,
            INCIDENT_EDIT_SHARED,
            INCIDENT_EDIT_SUPERVISED
    })
    @Operation(
            summary = "Exports captions to a WebVTT file.",
            description = "Exports captions from an incident video clip to WebVTT (.vtt) file format for download.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Captions have been successfully exported as a WebVTT file", content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to export captions")
            }
    )
    public Response exportCaptions(
            @Parameter(description = "The ID of the incident.") @FormParam("incident") Long incidentId,
            @Parameter(description = "The ID of the video clip.") @FormParam("clip") Long clipId,
            @Parameter(description = "The annotation configuration.") @FormParam("annotationConfig") String annotationConfigString,
            @Parameter(description = "The length of the clip in seconds.") @FormParam("clipLength") double clipLength
    ) {
        // The annotation config is parsed first, before any incident lookup.
        final AnnotationConfig annotationConfig = AnnotationConfig.parse(annotationConfigString);

        final String filename;
        // Without an incident the file is named "new-clip.vtt" and nothing is audited.
        if (incidentId != null) {
            AuditEntryBuilder builder = null;

            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                Incident incident = ctxt.db.incidents.get(incidentId);
                // Exporting captions for an incident needs edit rights on it.
                IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);
                if (!actions.canEdit()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                // With a clip id the file is named "<incident>-<clip>.vtt" and an audit entry is
                // prepared; without one it is named "<incident>-new-clip.vtt" and nothing is
                // audited.
                if (clipId != null) {
                    IncidentVideoClip clip = ctxt.db.incidentVideoClips.get(clipId);
                    if (clip == null) {
                        throw badRequest("Clip " + clipId + " does not exist");
                    }
                    filename = String.format("%s-%s.vtt", incident.getDisplayName(), clip.getName());
                    builder = AuditEntryBuilder.create(getAuditSession()).withAffectedIncident(incident);
                } else {
                    filename = String.format("%s-new-clip.vtt", incident.getDisplayName());
                }
            }

            // The export is audited after the context closes, and only for an existing clip.
            if (builder != null) {
                getLogic().auditLogic().logAudit(builder, AuditTemplateType.CLIP_CAPTIONS_EXPORTED, filename);
            }
        } else {
            filename = "new-clip.vtt";
        }

        // The content is written only when the download stream runs: the callback writes into a
        // hashing stream over the HTTP response.
        return createFileDownloadResponse(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), output -> {
            // The VTT text is generated from the parsed annotations and the clip length given in
            // seconds.
            WebVttGenerator generator = new WebVttGenerator(annotationConfig.annotations, clipLength);
            String exportContent = generator.generate();

            // The text is written as UTF-8, and closing the writer flushes it to the output.
            try (OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                writer.write(exportContent);
            }
        }), filename, null);
    }


    @Path("/shareReasonFields")
    @Hidden
    public CustomFieldsResource getShareReasonFields() {
        // Returns the custom fields of the SHARE_REASON family.
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.SHARE_REASON);
    }

    @Path("/accessReasonFields")
    @Hidden
    public CustomFieldsResource getAccessReasonFields() {
        // Returns the custom fields of the ACCESS_REASON family.
        return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.ACCESS_REASON);
    }

}
