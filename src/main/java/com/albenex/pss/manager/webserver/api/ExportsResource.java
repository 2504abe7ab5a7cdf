/*
 * Serves REST endpoints under /exports for building the export form, creating, listing, retrying
 * and subscribing to export jobs, and for dry-running a profile definition against an incident. A
 * create request first resolves the owner. It then loads the incident and profile in a read-only
 * context and checks export rights and profile access. Next it copies the request options into
 * profile overrides, builds the job through createExportJob, checks DVD size for DVD profiles and
 * hands the job to the export logic to be saved. Listing and subscribing build their
 * ExportJobFilter the same way, with state bits, escaped prefix patterns, a date range, visibility
 * and the DMZ restriction. The simulation and title-page endpoints run createExportJob on an
 * unsaved job and return any thrown error as a message in the response body.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.ExportAllowedActions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.export.ExportThread;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileOverrides;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.CreateExportAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportPreviewTitlePageAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportSimulatedRunAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportTemplateAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.IncidentVideoClipAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ResourceValidator;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.hibernate.Hibernate;
import org.springframework.stereotype.Controller;

@Controller
@Path("/exports")
@Tag(name = "Exports")
@PssPermissionRequired({PssPermission.EXPORT_MANAGE_ALL, PssPermission.EXPORT_MANAGE_OWN, PssPermission.EXPORT_MANAGE_SUPERVISED, PssPermission.EXPORT_DMZ_RETRIEVE})
@IncludeInOpenApi
@SecurityRequirements({
    @SecurityRequirement(name = "Api-Key-Basic"),
    @SecurityRequirement(name = "Api-Key-Digest")
})
public class ExportsResource extends PssRootResource {

    // Only passed on to each ExportResource subresource; no method here writes audit entries with
    // it directly.
    private final AuditLogger auditLogger;

    // Spring supplies the audit logger through this single constructor when it creates the
    // controller.
    public ExportsResource(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    // Subresource using only a path variable
    @Path("/{exportId:\\d+}")
    public ExportResource getIncidentResource(@PathParam("exportId") long exportId) {
        // The path pattern admits only digits, so the id is never negative; an id of zero gets no
        // subresource.
        if (exportId != 0L) {
            return new ExportResource(getResourceContext(), exportId, auditLogger);
        }
        return null;
    }

    // Profile management is delegated to a subresource and kept out of the OpenAPI output by
    // @Hidden.
    @Path("/profiles")
    @Hidden
    public ExportProfilesResource getProfiles() {
        return new ExportProfilesResource(getResourceContext());
    }

    // Builds the starting data for the export form. The default DVD media settings are always
    // filled. A positive incidentId also adds the default description, locality and restriction
    // flags, clip and recording lists, the profiles the caller may use and each profile's
    // ready-rule result. An incidentId of zero or below returns only the media settings. mgroupId
    // picks the media group used to build the clip entries.
    @Path("/template")
    @GET
    @HideInWadl
    @Hidden
    @PssPermissionRequired({PssPermission.INCIDENT_EXPORT_ALL, PssPermission.INCIDENT_EXPORT_OWNED, PssPermission.INCIDENT_EXPORT_SHARED, PssPermission.INCIDENT_EXPORT_SUPERVISED})
    public ExportTemplateAdto getTemplateExport(@QueryParam("incidentId") long incidentId, @QueryParam("mgroupId") String mgroupid) {
        SettingsController settings = getLogic().getSettings();
        CFLocale locale = getLocale();

        ExportTemplateAdto template = new ExportTemplateAdto();
        template.dvdMedia = settings.getDefaultDvdMedia();
        template.canOverrideMedia = settings.getCanOverrideDvdMedia();

        // A missing incidentId query parameter binds to the primitive default 0, which skips every
        // incident-specific field.
        if (incidentId > 0) {
            // All incident reads stay inside this block so the read-only context is open while
            // they run; it is closed on every exit, including thrown errors.
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                Incident incident = ctxt.db.incidents.get(incidentId);
                // The same export check guards createExport, so the form is refused with 403
                // exactly when creating would be.
                if (!getAllowedActionsForExistingVisibleIncident(incident).canExport()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                // A single unavailable video file blocks the whole template with an error key
                // instead of offering a form that could not complete.
                if (incident.getAllVideoFiles(true).stream().anyMatch(v -> !v.isAvailable())) {
                    throw new PssWebApplicationException("errorCannotExportMissingFiles");
                }

                template.description = getLogic().exportLogic().getDefaultExportDescription(incident, null);
                // For an incident with no clips, noneMatch gives isLocal true and anyMatch gives
                // hasRestrictedClips false.
                template.isLocal = incident.getClips().stream().noneMatch(IncidentAllowedActions::clipContainsRemoteFiles);
                template.hasRestrictedClips = incident.getClips().stream().anyMatch(IncidentAllowedActions::isRestrictedClip);
                template.incidentId = incidentId;
                // Clip and recording lists are filled only when the incident has clips and no
                // composite video config; otherwise both fields stay unset.
                if (incident.getClipCount() > 0 && !incident.hasCompositeVideoConfig()) {
                    try (MediaGroupBatch mediaBatch = getMediaGroup(mgroupid).createBatch(false, getResponseMediaCookieTarget())) {
                        // The allowed actions are fetched here for the clip DTO builders, which
                        // use them for each clip they render.
                        final IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(incident);
                        // The system setting decides whether clips are shown grouped under
                        // recordings or as one flat list.
                        final boolean groupClipsByRecording = settings.get().getGroupIncidentClipsByRecording();
                        List<IncidentRecordingAdto> adtoRecordings = new ArrayList<>();
                        List<IncidentVideoClipAdto> adtoClips;
                        if (groupClipsByRecording) {
                            // LinkedHashMap keeps groups in the order their first clip appears.
                            // For example, clips A, B and C with hashes h1, h2 and h1 give h1:[A,
                            // C] followed by h2:[B].
                            LinkedHashMap<String, List<IncidentVideoClip>> groupedClips = new LinkedHashMap<>();
                            List<IncidentVideoClip> clips = incident.getClips();
                            for (IncidentVideoClip clip : clips) {
                                String recordingGroupHash = IncidentsResource.generateClipGroupHash(clip);
                                List<IncidentVideoClip> grouped = groupedClips.computeIfAbsent(recordingGroupHash, k -> new ArrayList<>());
                                grouped.add(clip);
                            }
                            // Every clip is given the EXISTING edit mode, since the template lists
                            // clips already saved on the incident.
                            adtoRecordings.addAll(IncidentsResource.createIncidentRecordingAdtos(getLogic(), getVisit(), mediaBatch, actions, clip -> IncidentAllowedActions.ClipEditMode.EXISTING, groupedClips, locale));
                            // In grouped mode the flat list follows recording order, so A, C, B in
                            // the example above. The copy is mutable because Stream.toList returns
                            // an unmodifiable list.
                            adtoClips = new ArrayList<>(adtoRecordings.stream().flatMap(r -> r.clips.stream()).toList());
                        } else {
                            // In flat mode adtoRecordings stays empty and clips keep the
                            // incident's own order.
                            adtoClips = new ArrayList<>(incident.getClips().stream().map(c -> IncidentsResource.createIncidentVideoClipAdto(getLogic(), getVisit(), mediaBatch, c, cc -> IncidentAllowedActions.ClipEditMode.EXISTING, actions, locale)).toList());
                        }
                        // Redaction clips are embedded before the purge so the purge sees the
                        // final clip list it is compared against.
                        IncidentsResource.embedRedactionClips(adtoClips);
                        IncidentsResource.purgeUnusedRecordings(adtoRecordings, adtoClips);
                        template.incidentRecordings = adtoRecordings;
                        template.incidentClips = adtoClips;
                    }
                }
                // Profiles offered depend on the disabled-profile permission. Holders get every
                // available profile with the ACL check skipped (first argument true, no user).
                // Others get only the profiles available to the logged-in user.
                List<ExportProfile> availableExportProfiles = null;
                boolean skipAclCheck = hasPermission(PssPermission.INCIDENT_EXPORT_WITH_DISABLED_PROFILE);
                if (skipAclCheck) {
                    availableExportProfiles = ctxt.db.exportProfiles.getAvailable(true, null);
                } else {
                    var loggedInPssUser = getLoggedInPssUser();
                    availableExportProfiles = ctxt.db.exportProfiles.getAvailable(false, loggedInPssUser);
                }
                template.profiles = ExportProfileAdto.fromProfiles(availableExportProfiles, false, getLogic());
                // Calculate ready rule
                CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
                var evaluator = new ExpressionEvaluator(incident, getVisit().getClientBundle());
                for (ExportProfileAdto profile : template.profiles) {
                    // Profiles without a rule keep readyRuleResult unset.
                    if (StringUtil.isEmpty(profile.readyRuleExpression)) {
                        continue;
                    }
                    try {
                        var expr = ExpressionParser.parse(profile.readyRuleExpression, fieldSet, cf -> true, ExpressionParser.ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT, locale);
                        Variant var = evaluator.evaluteAsVariant(expr);
                        profile.readyRuleResult = var.getText();
                    } catch (ExpressionException e) {
                        var bundle = getDefaultUiBundle();
                        profile.readyRuleResult = bundle.formatString(UiBundle.Key.ExportProfileReadyExpressionError);
                    }
                }

            }
        }
        return template;
    }

    // Creates and saves one export job for an incident. The order is owner, incident and profile
    // checks, job build with its clip checks, priority, DVD size check, then save. Any failing
    // step throws before anything is saved.
    @POST
    @Path("/create/{incidentId:\\d+}")
    @PssPermissionRequired({PssPermission.INCIDENT_EXPORT_ALL, PssPermission.INCIDENT_EXPORT_OWNED, PssPermission.INCIDENT_EXPORT_SHARED, PssPermission.INCIDENT_EXPORT_SUPERVISED})
    @Description("Create an export job.")
    @Operation(summary = "Creates an export for the incident with the given ID using options in the request body.",
            responses = {
                @ApiResponse(responseCode = "200", description = "Returns the created export job",
                        content = @Content(mediaType = "application/json", schema = @Schema(implementation = ExportAdto.class))),
                @ApiResponse(responseCode = "400", description = "Request is invalid eg. no data or profile is not enabled"),
                @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to create exports")})
    public ExportAdto createExport(@PathParam("incidentId") long incidentId, CreateExportAdto exportAdto) {
        // Without a body or a profile there is nothing to build from, so this fails before any
        // database lookup.
        if (exportAdto == null || exportAdto.exportProfile == null) {
            throw noData();
        }
        // The default owner is used unless the body names one.
        PssUserOrGroup owner = getDefaultObjectOwner();
        if (exportAdto.owner != null) {
            PssUserOrGroup sanitisedUser = sanitizeUserFromDto(exportAdto.owner, true, "errorExportOwnerGroup");
            // Api keys can set an export owner
            if (!getVisit().isLoggedInWithApi()) {
                throw badRequest("You do not have permission to set the owner on a new export");
            }
            owner = sanitisedUser;
        }
        // A null owner, whether default or sanitised, cannot own a job, and createExportJob needs
        // a non-null owner.
        if (owner == null) {
            throw new PssWebApplicationException("errorFakeUserCannotCreateExport");
        }
        // Runs in its own read-only context; the incident and profile it returns are used after
        // that context has closed.
        CreateExportContext createExportContext = getIncidentWithExportDescription(incidentId, exportAdto.exportProfile.id, exportAdto.description);
        var choices = getCreateOverridesFromAdto(exportAdto);
        ExportJob exportJob = createExportJob(getLogic(), createExportContext.incident(), createExportContext.exportProfile(), choices, createExportContext.description(), owner);
        // High priority is set only for a true flag; otherwise the job keeps the priority it was
        // created with.
        if (ObjectUtil.isTrue(exportAdto.isHighPriority)) {
            exportJob.setPriority(ExportJob.ExportJobPriority.HIGH);
        }

        // Check DVD size
        if (createExportContext.exportProfile().getType() == ExportProfileType.VIDEO_DVD) {
            validateCreateExportDvd(exportAdto, exportJob);
        }

        // Save export job to db.
        exportJob = getLogic().exportLogic().addExportJob(exportJob, getAuditSession());

        // The returned DTO includes the allowed actions worked out for the current visit.
        return createExportAdto(exportJob);
    }

    // Carries the lookup results out of the read-only context that produced them.
    private record CreateExportContext(Incident incident, ExportProfile exportProfile, String description) {
    }

    // Loads the incident with joins, refuses with 403 if it cannot be exported, resolves a visible
    // profile, applies the profile ACL rule and fills a default description, all in one read-only
    // context.
    private CreateExportContext getIncidentWithExportDescription(long incidentId, long exportProfileId, String description) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            Incident incident = ctxt.db.incidents.getWithJoins(incidentId);
            if (!getAllowedActionsForExistingVisibleIncident(incident).canExport()) {
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            }
            ExportProfile profile = ctxt.db.exportProfiles.getById(exportProfileId);
            // An unknown id and a hidden profile both give the same 400 response.
            if (profile == null || !profile.isVisible()) {
                throw badRequest("Invalid profile");
            }

            // An ACL-enabled profile with no members is treated as disabled, and one whose members
            // exclude the caller is not available to them. Holders of the disabled-profile
            // permission may still use it, which matches the profile list offered by
            // getTemplateExport.
            if (profile.isAclEnabled()
                    && (!profile.hasAccessControlListMembers()
                        || ctxt.db.exportProfiles.getAvailable(false, getLoggedInPssUser()).stream().noneMatch(p -> p.getId() == exportProfileId))
                    && !hasPermission(PssPermission.INCIDENT_EXPORT_WITH_DISABLED_PROFILE)) {
                // For example, an ACL profile whose members include the caller passes, while an
                // ACL profile with no members fails unless the caller holds the disabled-profile
                // permission.
                throw badRequest("Profile not enabled");
            }

            // Note - Auto description is duplicated in main template export
            if (StringUtil.isEmpty(description)) {
                description = getLogic().exportLogic().getDefaultExportDescription(incident, null);
            }
            return new CreateExportContext(incident, profile, description);
        }
    }

    // Copies the caller's options into overrides one field at a time, with no defaults added.
    // includeFootage and includeMetadata in the request become includeOriginalFootage and
    // includeConfidentialMetadata.
    private static ExportProfileOverrides getCreateOverridesFromAdto(CreateExportAdto exportAdto) {
        ExportProfileOverrides choices = new ExportProfileOverrides();
        choices.includeTitlePages = exportAdto.includeTitlePages;
        choices.includeOverlay = exportAdto.includeOverlay;
        choices.includeWatermark = exportAdto.includeWatermark;
        choices.includeOriginalFootage = exportAdto.includeFootage;
        choices.includeConfidentialMetadata = exportAdto.includeMetadata;
        choices.ntscDvd = exportAdto.ntscDvd;
        choices.includeConvertedFootage = exportAdto.includeConvertedFootage;
        choices.selectedClipIds = exportAdto.selectedClipIds;
        choices.includeGpsMetadata = exportAdto.includeGpsMetadata;

        return choices;

    }

    // Rejects a DVD export whose estimated size is over the media limit. The limit is the default
    // media's capacity, replaced by the request's maxMediaSize when overriding is allowed. With
    // neither of these, no limit applies.
    private void validateCreateExportDvd(CreateExportAdto exportAdto, ExportJob exportJob) {
        SettingsController settings = getLogic().getSettings();
        Long maxMediaBytes = settings.getDefaultDvdMedia() == null ? null : Long.valueOf(settings.getDefaultDvdMedia().capacity);
        // A requested size is ignored without error when overriding is not allowed; when it is
        // allowed, it applies even if no default media is set.
        if (exportAdto.maxMediaSize != null
                && settings.getCanOverrideDvdMedia()) { // allowed to override
            // Decimal gigabytes, and the cast drops fractions: 4.7 gives 4,700,000,000 bytes.
            maxMediaBytes = (long) (exportAdto.maxMediaSize * 1E9); // GB -> bytes
        }
        // The comparison is strict, so an estimate exactly equal to the limit is accepted.
        if (maxMediaBytes != null && getLogic().exportLogic().estimateExportJobSize2(exportJob) > maxMediaBytes) {
            throw new PssWebApplicationException("errorExportingIncidentFileSizeTooLarge");
        }
    }

    // Limited to EXPORT_MANAGE_ALL rather than the class-wide list; the retry is attributed to the
    // current audit session.
    @POST
    @Path("/retryAll")
    @PssPermissionRequired({PssPermission.EXPORT_MANAGE_ALL})
    @Description("Retry all failed export jobs.")
    @Operation(summary = "Retries all failed export jobs in the system.",
            responses = {
                @ApiResponse(responseCode = "200", description = "Retried all failed exports"),
                @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to retry all exports")})
    public void retryAllExport() {
        getLogic().exportLogic().retryAllExportJobs(getAuditSession());
    }

    // Lists export jobs matching the query parameters, each with its allowed actions for this
    // visit. Missing boolean parameters bind to false, and missing Long parameters stay null so
    // that bound is left open.
    @GET
    @Operation(summary = "Retrieves a list of incident exports",
            description = "Retrieves a list of incident exports filtered by the query parameters provided. "
            + "If no filters are applied then all exports will be returned",
            responses = {
                @ApiResponse(responseCode = "200", description = "Retrieved the the list of exports",
                        content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = ExportAdto.class)))),
                @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to retrieve the exports")})
    public List<ExportAdto> getExports(@QueryParam("includeOld") boolean includeOld,
            @QueryParam("states") String states,
            @QueryParam("owned") boolean owned,
            @QueryParam("supervised") boolean supervised,
            @QueryParam("signature") String signaturePrefix,
            @QueryParam("profileType") ExportProfileType profileType,
            @QueryParam("searchAs") String searchAs,
            @QueryParam("owner") String owner,
            @QueryParam("description") String description,
            @QueryParam("profileName") String profileName,
            @QueryParam("createdDateTimeFrom") Long createdDateTimeFrom,
            @QueryParam("createdDateTimeTo") Long createdDateTimeTo) {

        ExportJobFilter filter = new ExportJobFilter();
        // searchAs chooses whose permissions decide visibility; when it is empty the provider
        // comes from the current visit.
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(searchAs);
        // An invalid state letter ends the request with 400 here; an empty value selects all four
        // states.
        filter.states = parseExportFilterStates(states);
        filter.includeCompletedAuto = true;
        filter.profileTypes = profileType == null ? null : CollectionUtil.list(profileType);
        // Wildcard characters in the input are escaped before the trailing '%', so the prefix AB_1
        // matches only signatures starting with the literal text AB_1.
        filter.signatureLike = StringUtil.isEmpty(signaturePrefix) ? null : StringUtil.escapePostgresqlWildcards(signaturePrefix) + "%";
        filter.setVisibility(true, includeOld, owned, supervised, provider);
        if (StringUtil.isNotEmpty(profileName)) {
            filter.profileName = profileName;
        }
        if (StringUtil.isNotEmpty(owner)) {
            filter.owner = owner;
        }
        filter.descriptionLike = StringUtil.isEmpty(description) ? null : StringUtil.escapePostgresqlWildcards(description) + "%";
        // Both bounds are epoch milliseconds and are converted to Instants for the filter.
        if (createdDateTimeFrom != null) {
            filter.createStartDateTime = Instant.ofEpochMilli(createdDateTimeFrom);
        }
        if (createdDateTimeTo != null) {
            filter.createEndDateTime = Instant.ofEpochMilli(createdDateTimeTo);
        }
        // Runs after both bounds are set, either of which may be null.
        ResourceValidator.validDateRangeOrThrow(filter.createStartDateTime, filter.createEndDateTime);
        // Must come after the states are parsed, because the DMZ rule narrows them with a bitwise
        // AND.
        addDmzFilterIfRequired(filter);
        var exports = getLogic().exportLogic().findExportJobs(filter);

        return createExportListJson(exports, getVisit(), getLogic());
    }

    // Output has the same size and order as the input, one DTO per job.
    static List<ExportAdto> createExportListJson(List<ExportJob> exports, PssVisit visit, Logic logic) {
        List<ExportAdto> exportAdtos = new ArrayList<>(exports.size());
        for (ExportJob exportJob : exports) {
            exportAdtos.add(createExportJson(exportJob, visit, logic));
        }
        return exportAdtos;
    }

    // Static and package-private, so it needs no resource instance; allowed actions are worked out
    // against the visit passed in.
    static ExportAdto createExportJson(ExportJob export, PssVisit visit, Logic logic) {
        return new ExportAdto(export, new ExportAllowedActions(export, visit).asString(), logic);
    }

    // Subscription body. Its fields match the getExports query parameters and are turned into a
    // filter by sanitiseExportJobFilter. pageSize goes to the subscription unchanged, and it may
    // be null.
    public static class ExportSubscriptionAdto extends CreateSubscriptionRequestAdto {

        @Schema(description = "Whether to include deleted exports in the results.")
        boolean includeOld;
        @Schema(description = "States of exports to include. This is a sequence of characters where each state is represented by a character. p = pending, r = running, s = succeeded, f = failed. eg. sending \"pfr\" would include pending, running and failed export jobs")
        String states;
        @Schema(description = "Only include export jobs owned by the requesting user.")
        boolean owned;
        @Schema(description = "Only include export jobs owned by users the requesting user supervises.")
        boolean supervised;
        @Schema(description = "Only include export jobs with signatures matching a given prefix.")
        String signaturePrefix;
        @Schema(description = "Only include export jobs who were exported with a profile matching the given type.")
        ExportProfileType profileType;
        @Schema(description = "User to impersonate when performing this search.")
        String searchAs;
        @Schema(description = "Only include export jobs with this owner username.")
        String owner;
        @Schema(description = "Only include export jobs exported with this export profile name.")
        String profileName;
        @Schema(description = "Only include export jobs with a description matching this prefix.")
        String description;
        @Schema(description = "Only include export jobs created after this time. Specified in milliseconds since epoch.")
        Long createdDateTimeFrom;
        @Schema(description = "Only include export jobs created before this time. Specified in milliseconds since epoch.")
        Long createdDateTimeTo;
        @Schema(description = "Number of export jobs to include in each page of results. Defaults to 100 if unspecified.")
        Integer pageSize;

    }

    // Registers a feed subscription that delivers export jobs matching the filter, along with
    // their later updates, to the feed named by feedId, and returns the new subscription id. The
    // filter is built once, here, with the caller's permissions, and is then held by the
    // subscription.
    @POST
    @Path("subscribe")
    @Produces("application/json")
    @Operation(summary = "Creates a subscription request to return a list of export jobs and all their updates via a feed. The export jobs will be filtered based on the provided filter data.",
            responses = {
                @ApiResponse(responseCode = "200", description = "Subscription request created.",
                        content = @Content(mediaType = "application/json", schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))),
                @ApiResponse(responseCode = "400", description = "Invalid request"),
                @ApiResponse(responseCode = "401", description = "Missing authentication header"),
                @ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions to subscribe to exports")})
    public CreateSubscriptionResponseAdto subscribe(ExportSubscriptionAdto data) {
        if (data == null) {
            throw noData();
        }
        FeedController controller = getFeedController(data.feedId);
        ExportJobFilter filter = sanitiseExportJobFilter(data);
        // FeedLogicSubscription.create hands the factory the token for the new subscription; the
        // subscription keeps the filter, logic and visit captured here.
        ExportJobSubscription subscription = FeedLogicSubscription.create(token -> new ExportJobSubscription(token, controller, filter, getLogic(), getVisit(), false, data.pageSize));
        // The subscription is added to the controller only after it is fully built, so the id
        // returned belongs to a registered subscription.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Builds the same filter as getExports, but from body fields. The only difference in order is
    // that visibility is set after the dates; the date check and the DMZ rule still come last.
    public ExportJobFilter sanitiseExportJobFilter(ExportSubscriptionAdto data) {
        ExportJobFilter filter = new ExportJobFilter();
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(data.searchAs);
        filter.includeCompletedAuto = true;
        filter.profileTypes = data.profileType == null ? null : CollectionUtil.list(data.profileType);
        filter.states = parseExportFilterStates(data.states);
        filter.signatureLike = StringUtil.isEmpty(data.signaturePrefix) ? null : StringUtil.escapePostgresqlWildcards(data.signaturePrefix) + "%";
        if (StringUtil.isNotEmpty(data.profileName)) {
            filter.profileName = data.profileName;
        }
        if (StringUtil.isNotEmpty(data.owner)) {
            filter.owner = data.owner;
        }
        filter.descriptionLike = StringUtil.isEmpty(data.description) ? null : StringUtil.escapePostgresqlWildcards(data.description) + "%";
        if (data.createdDateTimeFrom != null) {
            filter.createStartDateTime = Instant.ofEpochMilli(data.createdDateTimeFrom);
        }
        if (data.createdDateTimeTo != null) {
            filter.createEndDateTime = Instant.ofEpochMilli(data.createdDateTimeTo);
        }
        filter.setVisibility(true, data.includeOld, data.owned, data.supervised, provider);
        ResourceValidator.validDateRangeOrThrow(filter.createStartDateTime, filter.createEndDateTime);
        addDmzFilterIfRequired(filter);

        return filter;
    }

    // Callers with DMZ retrieval but without manage-all see only DMZ jobs in the succeeded state.
    // The mask keeps only the s bit: pfr (1|2|8 = 11) becomes 0, sf (4|8 = 12) becomes 4, and an
    // empty states value (15) becomes 4.
    void addDmzFilterIfRequired(ExportJobFilter filter) {
        // Add DMZ filter when a user can only retrieve successful exports but no other permissions
        if (hasPermission(PssPermission.EXPORT_DMZ_RETRIEVE) && !hasPermission(PssPermission.EXPORT_MANAGE_ALL)) {
            filter.dmzOnly = true;
            filter.states = filter.states & 4;
        }
    }

    // Instance form of createExportJson, tied to this request's visit.
    private ExportAdto createExportAdto(ExportJob exportJob) {
        return new ExportAdto(exportJob, new ExportAllowedActions(exportJob, getVisit()).asString(), getLogic());
    }

    // Builds an unsaved job and runs the checks that need the incident's clips. It throws when the
    // incident has no video files, unless the profile is an evidence export. For tracked evidence
    // exports it also throws when any selected clip, or any clip at all if none is selected, is
    // already marked as exported. authenticatedUser must be non-null because its toString is
    // called.
    private static ExportJob createExportJob(Logic logic, Incident incident, ExportProfile exportProfile, ExportProfileOverrides userChoices, String description, PssUserOrGroup authenticatedUser) {
        ExportJob job = new ExportJob(exportProfile, userChoices, description, authenticatedUser.toString(), null, authenticatedUser);
        job.setIncident(incident);
        // Check video files
        if (incident.getAllVideoFiles(true).isEmpty() && exportProfile.getType() != ExportProfileType.EVIDENCE_EXPORT) {
            throw new PssWebApplicationException("errorExportingIncidentNoClipsFound");
        }

        // Check we havent already exported files
        if (exportProfile.getType() == ExportProfileType.EVIDENCE_EXPORT
                && exportProfile.isIncidentClipExportTracking()) {
            int yesCount = 0;
            // No selection, whether null or empty, means the whole incident, child clips included.
            if (userChoices.selectedClipIds == null || userChoices.selectedClipIds.length == 0) {
                // Incident
                yesCount = (int) incident.getClipsIncludingChildClips().stream().filter(c -> c.getExportStatus() == TrackedExportStatus.YES).count();
            } else {
                // Need to check for overridden clip ids
                for (long clipId : userChoices.selectedClipIds) {
                    yesCount += (int) incident.getClipsIncludingChildClips()
                            .stream()
                            .filter(c -> c.getId() == clipId)
                            .filter(c -> c.getExportStatus() == TrackedExportStatus.YES)
                            .count();
                }
            }
            if (yesCount > 0) {
                throw new PssWebApplicationException("errorExportingIncidentClipsAlreadyExported");

            }
        }

        // Populate other fields 
        logic.exportLogic().setupNewExportJobFields(job);

        return job;
    }

    // State bits: p = 1, r = 2, s = 4, f = 8
    public static int parseExportFilterStates(String statesString) {
        // Empty input means all four states, 15. Otherwise each letter ORs in its bit, so repeats
        // and order do not matter: fp gives 8|1 = 9. Any other character, including uppercase
        // letters or spaces, fails with 400 naming that character.
        int states;
        if (StringUtil.isEmpty(statesString)) {
            states = 15;
        } else {
            states = 0;
            for (char c : statesString.toCharArray()) {
                switch (c) {
                    case 'p':
                        states |= 1;
                        break;
                    case 'r':
                        states |= 2;
                        break;
                    case 's':
                        states |= 4;
                        break;
                    case 'f':
                        states |= 8;
                        break;
                    default:
                        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Invalid character '" + c + "' in states").build());
                }

            }
        }
        return states;
    }

    // Body for the simulation and title-page endpoints: the signature of a local incident and a
    // profile definition that is never saved.
    public static class ExportSimulationAdto {

        public String signature;
        public ExportProfileAdto profile;
    }

    // Dry-runs a profile definition against a local incident and returns the log of files it would
    // produce, without saving a job. Every error, including permission and validation failures,
    // comes back as one OTHER_ERROR log entry instead of an HTTP error status.
    @POST
    @PssPermissionRequired({PssPermission.SETTINGS_MANAGE_ADVANCED})
    @Path("/simulateExport")
    @Hidden
    public ExportSimulatedRunAdto exportTestRun(ExportSimulationAdto data) {
        try {
            var incidentWithDescription = validateExportSimulationRequestAndReturnIncidentWithDescription(data);
            final Incident incident = incidentWithDescription.incident();
            final String description = incidentWithDescription.description();

            // The lookup returns a null incident when the signature is unknown, and that case is
            // turned into a 400 here.
            if (incident == null) {
                throw badRequest("Cannot find incident.");
            }
            IncidentAllowedActions allowedActions = getAllowedActionsForExistingVisibleIncident(incident);
            if (!allowedActions.canExport()) {
                throw badRequest("This incident cannot be exported.");
            }

            // populate profile from dto. this is the export profile to use for simulation.
            ExportProfile profile = new ExportProfile();
            ExportProfilesResource.populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), profile, data.profile, getLocale(), true);
            profile.setVisible(true);

            // choices will be all yes,yes,yes.  just simulate, dont actually export as yes/no.
            var choices = new ExportProfileOverrides();
            // Each content option is on only when the profile sets it to YES or YES_EDITABLE;
            // title pages, overlay and watermark are left unset.
            choices.includeOriginalFootage = profile.getOriginalFootage() == ExportProfile.OptionalExportBool.YES || profile.getOriginalFootage() == ExportProfile.OptionalExportBool.YES_EDITABLE;
            choices.includeConfidentialMetadata = profile.getConfidentialMetadata() == ExportProfile.OptionalExportBool.YES || profile.getConfidentialMetadata() == ExportProfile.OptionalExportBool.YES_EDITABLE;
            choices.includeConvertedFootage = profile.getConvertedFootage() == ExportProfile.OptionalExportBool.YES || profile.getConvertedFootage() == ExportProfile.OptionalExportBool.YES_EDITABLE;
            // The job built next still goes through createExportJob's clip checks, so an incident
            // with no clips fails here just as a real export would.
            choices.simulatedExport = true;

            // create empty export job.  the job is not saved to DB.
            ExportJob exportJob = createExportJob(getLogic(), incident, profile, choices, description, getDefaultObjectOwner());

            // placeholder id for the unsaved job
            exportJob.setId(-1L);

            // assign a fresh signature
            exportJob.assignSignature(ExportJob.generateSignature());

            // run and get the log of all files
            var testLog = getLogic().exportLogic().simulateExportJobRun(exportJob);

            // The log is attached to an ExportAdto built from the unsaved job, and the method then
            // returns only that log.
            var result = createExportAdto(exportJob);
            result.log = new ExportSimulatedRunAdto(testLog);

            return result.log;
        } catch (Throwable e) {
            // The reported text is chosen by type. A WebApplicationException carrying an ErrorAdto
            // gives its error key, one with another entity gives that entity's string form, and
            // any other error gives its own message.
            String message = e.getMessage();
            if (e instanceof WebApplicationException) {
                Object entity = ((WebApplicationException) e).getResponse().getEntity();
                if (entity != null) {
                    if (entity instanceof ErrorAdto) {
                        message = ((ErrorAdto) entity).errorKey;
                    } else {
                        message = entity.toString();
                    }
                }
            }
            var logAdto = new ExportSimulatedRunAdto();
            logAdto.addLogEntry(new ExportSimulatedRunAdto.LogEntryAdto(ExportThread.SimulatedEventType.OTHER_ERROR, message, null));
            return logAdto;
        }
    }

    // Renders a title page for a profile definition and incident and returns it encoded, or
    // returns an error message instead. As in exportTestRun, no job is saved, and every error
    // becomes a message rather than an HTTP error status.
    @POST
    @PssPermissionRequired({PssPermission.SETTINGS_MANAGE_ADVANCED})
    @Path("/test-title-page")
    @Hidden
    public ExportPreviewTitlePageAdto testTitlePage(ExportSimulationAdto data) {
        try {
            var incidentWithDescription = validateExportSimulationRequestAndReturnIncidentWithDescription(data);
            final Incident incident = incidentWithDescription.incident();
            final String description = incidentWithDescription.description();

            // Unlike exportTestRun, an unknown signature is answered directly with a message and
            // no exception.
            if (incident != null) {
                IncidentAllowedActions allowedActions = getAllowedActionsForExistingVisibleIncident(incident);
                if (!allowedActions.canExport()) {
                    throw badRequest("This incident cannot be exported.");
                }

                // dont care if this export template enables title page. we always want the title page so we can see whats its like each time.
                if (data.profile != null) {
                    // This changes the request DTO itself, and it must happen before the DTO is
                    // copied into the profile on the next step.
                    data.profile.titlePages = ExportProfile.OptionalExportBool.YES;
                }

                // populate profile from dto. this is the export profile to use for simulation.
                ExportProfile profile = new ExportProfile();
                ExportProfilesResource.populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), profile, data.profile, getLocale(), true);
                profile.setVisible(true);

                // just simulate, dont actually export.
                var overrides = new ExportProfileOverrides();
                // Only the simulation flag is set; every content choice keeps its default.
                overrides.simulatedExport = true;

                // create empty export job.  the job is not saved to DB.
                ExportJob exportJob = createExportJob(getLogic(), incident, profile, overrides, description, getDefaultObjectOwner());
                // placeholder id for the unsaved job
                exportJob.setId(-1L);

                // assign a fresh signature
                exportJob.assignSignature(ExportJob.generateSignature());

                // create title page as an encoded string
                return new ExportPreviewTitlePageAdto(getLogic().exportLogic().getTestTitlePageEncoded(exportJob), null);
            } else {
                return new ExportPreviewTitlePageAdto(null, "Cannot find incident.");
            }
        } catch (Throwable e) {
            // Same message extraction as in exportTestRun.
            String message = e.getMessage();
            if (e instanceof WebApplicationException) {
                Object entity = ((WebApplicationException) e).getResponse().getEntity();
                if (entity != null) {
                    if (entity instanceof ErrorAdto) {
                        message = ((ErrorAdto) entity).errorKey;
                    } else {
                        message = entity.toString();
                    }
                }
            }
            return new ExportPreviewTitlePageAdto(null, message);
        }
    }

    // Pairs the looked-up incident, which may be null, with its default description.
    private record IncidentWithDescription(Incident incident, String description) {
    }

    // Rejects a missing body or signature, then looks up the incident by signature on the local
    // basestation. A null incident is returned when none is found, and each caller decides how to
    // report it. The description is filled only when an incident is found.
    private IncidentWithDescription validateExportSimulationRequestAndReturnIncidentWithDescription(ExportSimulationAdto data) {
        if (data == null) {
            throw noData();
        }
        if (data.signature == null) {
            throw badRequest("Invalid signature");
        }

        String description = null;

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            Incident incident = ctxt.db.incidents.findBySignature(Basestation.LOCAL, data.signature, true);

            if (incident != null) {
                // Loads the basestation while the context is still open, because callers go on
                // using the incident after this context closes.
                Hibernate.initialize(incident.getBasestation());
                description = getLogic().exportLogic().getDefaultExportDescription(incident, null);
            }

            return new IncidentWithDescription(incident, description);
        }
    }
}
