/*
 * Serves the redaction-project API: it creates projects, registers feed subscriptions that list
 * and follow projects, and hands per-project paths to a sub-resource. To create a project, it
 * checks the request, resolves the owner, and loads and validates the incident and clip in a
 * read-only context. It then refuses clips whose rendered output came from a deleted project
 * before asking the redaction logic to create the project. To subscribe, it normalises the result
 * limit and turns the request fields into a project filter. It optionally writes a search audit
 * entry, then registers the subscription with the chosen feed controller and returns its id.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectFilter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.RedactionProjectAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.api.feed.RedactionProjectSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

@Controller
@IncludeInOpenApi
@Path("/redaction-projects")
@PssPermissionRequired({
		PssPermission.INCIDENTCLIP_REDACT_NEW,
		PssPermission.INCIDENTCLIP_REDACT_EXISTING,
		PssPermission.INCIDENTCLIP_REDACT_CLONED
})
public class RedactionProjectsResource extends PssRootResource {

	// Bounds and default for a subscription's maxResults; requests such as 0 or 5000 fail
	// validation, and an omitted value becomes 51.
	private static final int SUBSCRIPTION_SIZE_MIN = 1;
	private static final int SUBSCRIPTION_SIZE_MAX = 1000;
	private static final int SUBSCRIPTION_SIZE_DEFAULT = 51;

	// The path pattern admits only digit strings, so the id is always non-negative here. Id 0
	// returns null, which JAX-RS treats as a not-found resource.
	@Path("/{redactionProjectId:\\d+}")
	public RedactionProjectResource getRedactionProjectResource(@PathParam("redactionProjectId") final long redactionProjectId) {
		if (redactionProjectId != 0L) {
			return new RedactionProjectResource(getResourceContext(), redactionProjectId);
		} else {
			return null;
		}
	}

	@POST
	@Description("Creates a new redaction project")
	@Operation(summary = "Create a new redaction project.", description = "Create a new redaction project.",
			responses = {
					@ApiResponse(responseCode = "200", description = "Created the redaction project successfully."),
					@ApiResponse(responseCode = "400", description = "The data provided was invalid"),
					@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
					@ApiResponse(responseCode = "403", description = "The authentication credentials provided has insufficient permissions create a redaction project"),
			}
	)
	public void createProject(
			@Parameter(schema = @Schema(implementation = RedactionProjectAdto.class),
					description = "Redaction project to create")
			RedactionProjectAdto redactionProjectAdto
	) {
		// A missing request body fails before any logic or database access.
		if (redactionProjectAdto == null) {
			throw noData();
		}
		final CalipsaRedactionLogic calipsaLogic = getLogic().calipsaRedactionLogic();
		// Checked before owner or incident lookups, so an unconfigured server reports this error
		// whatever else is wrong with the request.
		if (!calipsaLogic.isConfigured()) {
			throw new PssWebApplicationException("errorAiRedactionNotConfigured");
		}

		// The owner is resolved first, so owner errors win over incident or clip errors in the
		// same request.
		final PssUserOrGroup owner = getAndCheckOwner(redactionProjectAdto);
		final Pair<Incident, IncidentVideoClip> incidentAndClip = getIncidentAndClip(redactionProjectAdto);
		final Incident incident = incidentAndClip.getLeft();
		final IncidentVideoClip incidentVideoClip = incidentAndClip.getRight();

		// Needs the validated incident and clip, so it must follow getIncidentAndClip.
		blockNewProjectCreationForClipRenderedViaADeletedProject(calipsaLogic, incident, incidentVideoClip);

		// No request field chooses an audio stream, so every project is created with index 0.
		final int audioStreamIndex = 0;
		final RedactionProject project = calipsaLogic.createNewRedactionProject(redactionProjectAdto.projectName, incident, incidentVideoClip, owner, audioStreamIndex, getAuditSession());

		// Creation can return a project in ANALYSIS_ERROR instead of throwing; only that status is
		// turned into an error, and any other status ends the call with no response body.
		if (project.getProjectStatus().equals(ProjectStatus.ANALYSIS_ERROR)) {
			throw new PssWebApplicationException("errorCreatingCalipsaProject");
		}
	}

	// Uses the default owner unless the request names one. A null result from either source fails
	// the request.
	private PssUserOrGroup getAndCheckOwner(RedactionProjectAdto redactionProjectAdto) {
		PssUserOrGroup owner = getDefaultObjectOwner();
		if (redactionProjectAdto.owner != null) {
			owner = sanitizeUserFromDto(redactionProjectAdto.owner, true, "errorIncidentOwnerGroup");
		}
		if (owner == null) {
			throw new PssWebApplicationException("errorFakeUserCannotCreateIncident");
		}
		return owner;
	}

	// Runs each check in order and throws on the first failure. The ids are checked before a
	// context is opened, and the returned entities are used by the caller after the context has
	// closed.
	private Pair<Incident, IncidentVideoClip> getIncidentAndClip(RedactionProjectAdto redactionProjectAdto) {
		verifyIdsSpecifiedInAdto(redactionProjectAdto);
		final Incident incident;
		final IncidentVideoClip incidentVideoClip;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			incident = ctxt.db.incidents.get(redactionProjectAdto.incidentId);
			if (incident == null) {
				throw new PssWebApplicationException("errorIncidentNotFound");
			}
			// Only incidents whose control state is LOCAL can hold a new project.
			if (incident.getControlState() != IncidentControlState.LOCAL) {
				throw new PssWebApplicationException("errorIncidentNotLocal");
			}
			incidentVideoClip = ctxt.db.incidentVideoClips.get(redactionProjectAdto.originalIncidentClipId);
			if (incidentVideoClip == null) {
				throw new PssWebApplicationException("errorIncidentClipNotFound");
			}
			// The clip must be both local and of a video media type; an audio-only or remote clip
			// is refused.
			if (!incidentVideoClip.isLocal()) {
				throw new PssWebApplicationException("errorIncidentVideoClipNotLocal");
			}
			if (!incidentVideoClip.isVideoMediaType()) {
				throw new PssWebApplicationException("errorIncidentClipNotVideo");
			}
		}

		return Pair.of(incident, incidentVideoClip);
	}

	private void verifyIdsSpecifiedInAdto(RedactionProjectAdto redactionProjectAdto) {
		if (redactionProjectAdto.incidentId == null) {
			throw new PssWebApplicationException("errorIncidentIdRequired");
		}
		if (redactionProjectAdto.originalIncidentClipId == null) {
			throw new PssWebApplicationException("errorIncidentClipIdRequired");
		}
	}

	// Looks at every project recorded for this clip in this incident. It rejects only when some
	// project is DELETED and still has a latest render. For example, one DELETED project without a
	// render plus one active project with a render passes.
	private void blockNewProjectCreationForClipRenderedViaADeletedProject(CalipsaRedactionLogic calipsaLogic, Incident incident, IncidentVideoClip clip) {
		boolean renderExistsAndProjectDeleted = calipsaLogic
				.getProjectForOriginalVideoClip(incident.getId(), clip)
				.stream()
				.anyMatch(project -> project.getProjectStatus().equals(ProjectStatus.DELETED) && Objects.nonNull(project.getLatestRender()));

		if (renderExistsAndProjectDeleted) {
			throw new PssWebApplicationException("errorCannotRedactOverRenderWithDeletedProject");
		}
	}

	@POST
	@Path("subscribe")
	@Operation(summary = "Creates a subscription request to return a list of redaction projects and all their updates via a feed." +
			" The redaction projects will be filtered based on the provided.",
			responses = {
					@ApiResponse(responseCode = "200", description = "Subscription request created.",
							content = @Content(
									mediaType = "application/json",
									array = @ArraySchema(schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))
							)
					),
					@ApiResponse(responseCode = "400", description = "Invalid request"),
					@ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
					@ApiResponse(responseCode = "403", description = "Expired or invalid token"),
			}
	)
	public CreateSubscriptionResponseAdto subscribe(RedactionProjectsSubscriptionAdto data) {
		if (data == null) {
			throw noData();
		}
		// The default is written back into the request object, which the subscription lambda later
		// reads.
		if (data.maxResults == null) {
			data.maxResults = SUBSCRIPTION_SIZE_DEFAULT;
		} else {
			validateRangeValue(data.maxResults, "maxResults", SUBSCRIPTION_SIZE_MIN, SUBSCRIPTION_SIZE_MAX);
		}

		final FeedController controller = getFeedController(data.feedId);
		// The filter runs with the permissions of the current visit's user, or of the user named
		// in searchAs when impersonating.
		final UserPermissionProvider provider = getVisitOrImpersonateUserProvider(data.searchAs);

		// Every filter field from the request is passed on as is, including nulls; the builder
		// decides how each unset field narrows the search.
		RedactionProjectFilter.Builder builder = new RedactionProjectFilter.Builder(provider, getLogic().getServerBundle())
			.withIncidentId(data.incidentId)
			.withRedactionProjectName(data.redactionProjectName)
			.withRedactionProjectStatuses(data.redactionProjectStatuses)
			.withProjectGroup(data.projectGroup)
			.withOwners(sanitizeUsersAndGroupsFromNames(data.ownerNames))
			.withOwned(data.owned)
			.withShared(data.shared)
			.withSupervised(data.supervised);

		// The label filter is added only when an incident label field exists and the request gives
		// a non-empty label. The label field is still passed to the subscription even when it is
		// null.
		CustomField idf = getLogic().customFieldsLogic().getIncidentLabelField();
		if(idf != null && StringUtil.isNotEmpty(data.incidentLabel)) {
			CustomFieldSet cfSet = getCustomFieldSet();
			builder = builder.withIncidentLabel(cfSet, idf, data.incidentLabel);
		}
		// The audit text comes from the builder before build(), so it reflects exactly the
		// criteria set above.
		if (data.createAuditEntry) {
			addSearchAuditEntry(builder.createAuditString());
		}
		// The visit is read now, on the request thread, so the subscription keeps the caller's
		// visit after the request ends.
		final PssVisit currentVisit = getVisit();
		final RedactionProjectFilter filter = builder.build();
		// FeedLogicSubscription.create supplies the token that the constructor lambda receives.
		final RedactionProjectSubscription subscription = FeedLogicSubscription.create(
				token -> new RedactionProjectSubscription(
						token, controller, getLogic(), data.frozen, filter, idf, data.maxResults, currentVisit
				)
		);
		// The subscription is registered before its id is returned, so the id is already known to
		// the controller when the client uses it.
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	// Request body for subscribe. The boolean flags default to false when absent, and null object
	// fields are passed unchanged to the filter builder.
	public static class RedactionProjectsSubscriptionAdto extends CreateSubscriptionRequestAdto {
		@Schema(description = "Do not include new redaction projects in the subscription result after we have received the first result.")
		public boolean frozen;

		@Schema(description = "Maximum number of results to return.")
		public Integer maxResults;

		@Schema(description = "Incident ID where the redaction project exists")
		public Long incidentId;

		@Schema(description = "Incident Display Field value if one is defined")
		public String incidentLabel;

		@Schema(description = "List of owners name")
		public List<String> ownerNames;

		@Schema(description = "Redaction project name filter.")
		public String redactionProjectName;

		@Schema(description = "Redaction project status filter.")
		public Set<ProjectStatus> redactionProjectStatuses;

		@Schema(description = "Cross-project identifier to group multiple projects together. For example, a case or incident identifier.")
		public String projectGroup;

		@Schema(description = "Impersonate the search as if you were this user.")
		public String searchAs;

		@Schema(description = "Include redaction projects owned by the user.")
		public boolean owned;

		@Schema(description = "Include redaction projects shared with the user.")
		public boolean shared;

		@Schema(description = "Include redaction projects supervised by the user.")
		public boolean supervised;

		/**
		 * Hidden from the OpenAPI schema. It defaults to false, so searches are audited only when
		 * a client sets it.
		 */
		@Hidden
		public boolean createAuditEntry;
	}

	// An empty criteria string selects the no-filters audit template. Otherwise the criteria text
	// is recorded with the filters template.
	private void addSearchAuditEntry(String searchCriteria) {
		// add audit entry for search
		if (StringUtil.isEmpty(searchCriteria)) {
			getLogic().auditLogic().logAudit(AuditEntryBuilder
							.create(getAuditSession()),
					AuditTemplateType.REDACTION_PROJECT_SEARCH_NO_FILTERS);
		} else {
			getLogic().auditLogic()
					.logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.REDACTION_PROJECT_SEARCH_FILTERS, searchCriteria);

		}
	}

	// Supplies the incident field set that the incident label filter matches against.
	public CustomFieldSet getCustomFieldSet() {
		return getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
	}
}
