/*
 * Exposes the `/users` REST collection: it lists and counts users and groups, creates and renames
 * them, lists operator names, exports a CSV and registers change-alert feed subscriptions. Listing
 * goes through `getUsersAndGroups`. That method builds one `UserFilter` from the query parameters
 * and narrows it by the caller's view permissions. It then either counts, returns one JSON page by
 * offset, or streams the whole JSON array through a hashing download stream. Each read opens its
 * own read-only Hibernate context and closes it before the response is returned, so any entity
 * used afterwards must already be loaded.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.reports.ReportHandlerProvider;
import com.albenex.pss.manager.model.reports.userexportfull.UserExportFullReportHandler;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.HideInWadl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleSummaryAdto;
import com.albenex.pss.manager.webserver.api.dto.PssUserOrGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.opencsv.CSVWriter;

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

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.hibernate.Hibernate;
import org.springframework.stereotype.Controller;

/**
 * Class-level annotations publish every endpoint here under the Users tag and require API-key
 * basic or digest authentication. Methods marked hidden stay out of the OpenAPI document, and
 * those marked `HideInWadl` stay out of the WADL.
 */
@Controller
@Path("/users")
@Tag(name = "Users")
@IncludeInWadl
@IncludeInOpenApi
@Description(title ="Users", value = "The users resource represents users of the system, and can be used to configure users or to retrieve information about them.")
@SecurityRequirements({
	@SecurityRequirement(name = "Api-Key-Basic"),
	@SecurityRequirement(name = "Api-Key-Digest")
})
public class PssUsersResource extends PssRootResource
{
	// Paging bounds apply only to offset-based paging; the streaming cursor path receives the
	// caller's limit unchanged.
	private static final int DEFAULT_PAGE_SIZE = 25;
	private static final int MAX_PAGE_SIZE = 100;

	// The report handler provider is used only by the CSV export to look up the full user export
	// handler.
	public PssUsersResource(ReportHandlerProvider reportHandlerProvider) {
		this.reportHandlerProvider = reportHandlerProvider;
	}

	// Chooses which operator permission `getOperatorNames` and the lookahead query: DEVICE means
	// recorder operators and VEHICLE means vehicle operators.
	public enum OperatorType { DEVICE, VEHICLE }

	// ALL maps to a null user type in `getRequestedUserType`, which leaves the type filter unset.
	public enum PssUserTypeSpecifier {USER, GROUP, ALL}

	// Substitutes the default page size for a missing limit, then caps it. For example, null gives
	// 25, 40 gives 40 and 500 gives 100.
	private static Integer resolvePageLimit(Integer requestedLimit) {
		int effective = requestedLimit != null ? requestedLimit : DEFAULT_PAGE_SIZE;
		return Math.min(effective, MAX_PAGE_SIZE);
	}

	// A single shared Gson instance serializes every streamed DTO, so no Gson is built per
	// request.
	private static final Gson gson = MetadataGsonBuilder.createWebApiGson(false);

	private final ReportHandlerProvider reportHandlerProvider;

	// The path regex admits digits only, so this locator never sees a sign or letters. An id of 0
	// yields null instead of a user sub-resource.
	@Path("/{userId:\\d+}")
	public PssUserResource getPssUserResource(
		@PathParam("userId") long pssUserId)
	{
		if (pssUserId != 0)
			return new PssUserResource(getResourceContext(), pssUserId);
		else
			return null;
	}

	/**
	 * @return a new PssUserOrGroupAdto template which the caller can fill out
	 * and pass to #create()
	 */
	@Path("/template")
	@GET
	@PssPermissionRequired({PssPermission.USER_CREATE, PssPermission.USER_GROUP_CREATE})
	@Hidden
	public PssUserOrGroupAdto getTemplate(@QueryParam("type") PssUserOrGroup.PssUserType type)
	{
		// Stays null for groups, so a group template carries no initial roles.
		List<PssRoleSummaryAdto> newUserRoles = null;
		if (type == null)
			type = PssUserOrGroup.PssUserType.USER;
		
		if (type == PssUserOrGroup.PssUserType.USER)
		{
			// New users start with the roles marked "add new users to this role"
			newUserRoles = getLogic().roleLogic().getPssRoles().stream()
					.filter(PssRole::isAddNewUsersToThisRole)
					.map(PssRoleSummaryAdto::new)
					.collect(Collectors.toList());
		}
			
		// Template defaults: enabled state, self-download of apps on, and no credentials. The
		// allowed actions are computed for the requested type rather than for an existing entity.
		PssUserOrGroupAdto newUserOrGroup = new PssUserOrGroupAdto(
			type,
			null, // Username
			null,// email
			null, // displayName
			PssUserOrGroup.PssUserState.ENABLED,
			null, // pin
			false, // isFreshAndroidConfigPassword
            newUserRoles,
            null, // permissionSet
            true, // selfDownloadAppsEnabled
            PssUserResource.createTemplateAllowedActions(this, type).asString());

		// Add analytics enrolment settings
		if (PssOptionalFeature.hasPendoAnalytics()) {
			// Enrolment fields are copied into the template only when analytics is enabled and a
			// user agreement is required; otherwise they keep the DTO's defaults.
			PendoAnalyticsSettings pendoAnalyticsSettings = getLogic().getSettings().getPendoAnalyticsSettings();
			if (pendoAnalyticsSettings.enabled && pendoAnalyticsSettings.userAgreementRequired) {
				newUserOrGroup.analyticsEnrolmentState = pendoAnalyticsSettings.userAnalyticsEnrolmentState;
				newUserOrGroup.analyticsUserAgreement = pendoAnalyticsSettings.userAgreement;
			}
		}
		
		return newUserOrGroup;
	}
	
	// Any one of these four permissions passes the annotation check. The finer per-type check
	// happens inside `getUsersAndGroups`.
	@PssPermissionRequired({
		PssPermission.USER_VIEW_SUPERVISED,
		PssPermission.USER_VIEW_ALL,
		PssPermission.USER_GROUP_VIEW_SUPERVISED,
		PssPermission.USER_GROUP_VIEW_ALL})
	@GET
	@Description("Reads all users of the system, optionally filtered by query parameters.")
	@Operation(summary="Reads all users of the system, optionally filtered by query parameters.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Users and Groups",
				content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = PssUserOrGroupAdto.class)))
			),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
			@ApiResponse(responseCode = "408", description = "Users and groups took longer than max allowed time.")
		}
	)
	public Response getPssUsersAndGroups(
			@QueryParam("type") @Parameter(description = "Only find the users/groups of this type.  For backwards compatibility, if not specified, only users are found.") PssUserTypeSpecifier type,
			@QueryParam("username") @Parameter(description = "Only find the user/group with this exact username") String username,
			@QueryParam("displayName") @Parameter(description = "Only find the user/group with this exact display name") String displayName,
			@QueryParam("name") @Parameter(description = "Only find the user/group with name or username matching this name glob") String nameGlob,
			@QueryParam("role") @Parameter(description = "Search for users/group with this role") Long roleId,
			@QueryParam("silo") @Parameter(description = "Search for users/group in this silo") Long siloId,
			@QueryParam("rfidId") @Parameter(description = "Only find the user with this exact RFID ID") String rfidId,
			@QueryParam("group") @Parameter(description = "Only find user/groups which are children of this group") String groupname,
			@QueryParam("immediateMembersOnly") @Parameter(description = "Only include users/groups which are explicitly listed as members of group") boolean immediateMembersOnly,
			@QueryParam("includeDisabled") @DefaultValue("true") @Parameter(description = "Include users/groups who are disabled") boolean includeDisabled,
			@QueryParam("lastId") @Parameter(description = "The last user/group Id retrieved. Ignored when 'offset' is also supplied.") Long lastId,
			@QueryParam("offset") @Parameter(description = "Number of records to skip (for server-side pagination). When set, 'lastId' is ignored.") Integer offset,
			@QueryParam("limit") @Parameter(description = "Number of records to retrieve (default 25 when offset is used)") Integer limit,
			@QueryParam("view") @Parameter(description = "The 'view' or partial representation to return for each user/group") PssResource.ResourceView view,
			@QueryParam("includeWifiPassword") @DefaultValue("false") @Parameter(description = "Include the clear password text for the user wifi networks") boolean includeWifiPassword,
			@QueryParam("searchAs") @Parameter(description = "Search as a specific user.") String searchAs,
			@QueryParam("email") @Parameter(description = "Only find the user/group matching this email address glob") String email,
			@QueryParam("authenticationId") @Parameter(description = "Only find the user matching this authentication id glob") String authenticationId,
			@QueryParam("authenticationIdExact") @Parameter(description = "Only find the user matching this exact authentication id") String authenticationIdExact,
			@QueryParam("analyticsTrackingId") @Parameter(description = "User analytics tracking UUID") String analyticsTrackingId,
			@QueryParam("includeDeleted") @DefaultValue("false") @Parameter(description = "Include users/groups who have been deleted") boolean includeDeleted)
	{
		// A missing type falls back to USER, so older callers still get only users. An explicit
		// ALL becomes null and returns both users and groups.
		return getUsersAndGroups(getRequestedUserType(type, PssUserOrGroup.PssUserType.USER), 
			username, displayName, nameGlob, roleId, siloId, rfidId, groupname, immediateMembersOnly, includeDisabled,
			lastId, offset, limit, view, includeWifiPassword, searchAs, email, authenticationId, authenticationIdExact, 
			analyticsTrackingId, false, includeDeleted);
	}
	
	// Shares the list endpoint's filter logic but sets count=true, which returns a single number
	// instead of DTOs.
	@PssPermissionRequired({
		PssPermission.USER_VIEW_SUPERVISED,
		PssPermission.USER_VIEW_ALL,
		PssPermission.USER_GROUP_VIEW_SUPERVISED,
		PssPermission.USER_GROUP_VIEW_ALL})
	@GET
	@Path("count")
	@Description("Counts users/groups, optionally filtered by query parameters.")
	@Operation(summary="Counts users/groups, optionally filtered by query parameters.",
		responses = {
			@ApiResponse(responseCode = "200", description = "Users and Groups",
				content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = PssUserOrGroupAdto.class)))
			),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
			@ApiResponse(responseCode = "408", description = "Users and groups took longer than max allowed time.")
		}
	)
	public Response getUsersAndGroupsCount(
			@QueryParam("type") @Parameter(description = "Only find the users/groups of this type") PssUserTypeSpecifier type,
			@QueryParam("username") @Parameter(description = "Only find the user/group with this exact username") String username,
			@QueryParam("displayName") @Parameter(description = "Only find users/groups with this exact display name") String displayName,
			@QueryParam("name") @Parameter(description = "Only find users/groups with name or username matching this name glob") String nameGlob,
			@QueryParam("silo") @Parameter(description = "Search for users/group in this silo") Long siloId,
			@QueryParam("group") @Parameter(description = "Only find user/groups which are children of this group") String groupname,
			@QueryParam("role") @Parameter(description = "Search for users/group with this role") Long roleId,
			@QueryParam("immediateMembersOnly") @Parameter(description = "Only include users/groups which are explicitly listed as members of group") boolean immediateMembersOnly,
			@QueryParam("includeDisabled") @DefaultValue("true") @Parameter(description = "Include users/groups who are disabled") boolean includeDisabled,
			@QueryParam("email") @Parameter(description = "Only find the user/group matching this email address glob") String email,
			@QueryParam("authenticationId") @Parameter(description = "Only find the user matching this authentication id glob") String authenticationId,
			@QueryParam("authenticationIdExact") @Parameter(description = "Only find the user matching this exact authentication id") String authenticationIdExact)
	{
		// Here a missing type maps to null, so the count covers users and groups alike. The paging
		// arguments, rfidId, searchAs and the tracking id are all null, and deleted entries are
		// excluded.
		return getUsersAndGroups(getRequestedUserType(type, null),
			username, displayName, nameGlob, roleId, siloId, null, groupname,
			immediateMembersOnly, includeDisabled, null, null, null, null,
			false, null, email, authenticationId, authenticationIdExact, 
			null, true, false);
	}

	// Writes one user or group straight into the open JSON array. It is called once per row by the
	// streaming query, so a large result never sits in memory as a list.
	private void userGroupToJson(PssResource.ResourceView view, boolean includeWifiPassword, PssUserAllowedActionsCache allowedActionsCache, JsonWriter writer, PssUserOrGroup ug) {

		// Goes through the per-request cache, so entities that share permission-relevant traits
		// need not recompute their allowed actions.
		String allowedActions = allowedActionsCache.getAllowedActions(ug);
		gson.toJson(PssUserOrGroupAdto.of(ug, ug.getStats(), false, view, allowedActions, includeWifiPassword), PssUserOrGroupAdto.class, writer);
	}


	private Response getUsersAndGroups(PssUserOrGroup.PssUserType type, String username, 
			String displayName, final String nameGlob, final Long roleId, Long siloId, String rfidId,
			String groupname, boolean immediateMembersOnly, boolean includeDisabled,
			final Long lastId, final Integer offset, final Integer limit, PssResource.ResourceView view,
			boolean includeWifiPassword, String searchAs, String email,
			String authenticationId, String authenticationIdExact,
			String analyticsTrackingId, boolean count, boolean includeDeleted)
	{
		// The filter is filled in one place and then read by whichever of the three result paths
		// runs: count, offset page or stream.
		final PssUserOrGroupDao.UserFilter filter = new PssUserOrGroupDao.UserFilter();
		filter.type = type;
		filter.username = username;
		filter.displayName = displayName;
		filter.nameGlob = nameGlob;
		filter.rfidId = rfidId;
		filter.includeDeleted = includeDeleted;
		filter.includeDisabled = includeDisabled;
		filter.lastId = lastId;
		filter.email = email;
		filter.authenticationId = authenticationId;
		filter.authenticationIdExact = authenticationIdExact;
		
		// A single role id is wrapped twice into nested lists, the shape the DAO filter expects
		// for `roleIds`.
		if (roleId != null)
			filter.roleIds = CollectionUtil.list(CollectionUtil.list(roleId));
		
		// Runs only for listing. When count is true this block is skipped, so no supervisor
		// restriction is added and only the method annotation's permission check applies.
		if (!count) {
			// The permission provider may stand for another user named in `searchAs`, so every
			// later permission test and the supervisor id reflect that user rather than the
			// caller.
			UserPermissionProvider provider = getVisitOrImpersonateUserProvider(searchAs);

			PssLoggedInUser loggedInUser = provider.getLoggedInUser();
			// For USER: view-all leaves the filter open, view-supervised restricts it to users
			// supervised by the logged-in user, and anything else is forbidden. A null logged-in
			// user with only the supervised permission is also forbidden.
			if (type == PssUserOrGroup.PssUserType.USER)
			{
				if (!hasPermission(PssPermission.USER_VIEW_ALL, provider))
				{
					if (hasPermission(PssPermission.USER_VIEW_SUPERVISED, provider) && loggedInUser != null)
						filter.supervisedByUserId = loggedInUser.getId();
					else
						throw new WebApplicationException(Response.Status.FORBIDDEN);
				}
				
				// Searching by tracking id needs the analytics feature plus the dedicated
				// permission, or the request is forbidden. If analytics is then disabled in
				// settings, the id is quietly not applied and nothing is audited.
				if (StringUtil.isNotEmpty(analyticsTrackingId)) {
					if (PssOptionalFeature.hasPendoAnalytics() && hasPermission(PssPermission.USER_SEARCH_ANALYTICS_TRACKING_ID, provider)) {
						PendoAnalyticsSettings pendoAnalyticsSettings = getLogic().getSettings().getPendoAnalyticsSettings();
						if (pendoAnalyticsSettings.enabled) {
							filter.analyticsTrackingId = analyticsTrackingId;
							// Each tracking-id search that is applied leaves an audit entry that
							// records the searched id.
							getLogic().auditLogic().logAudit(AuditEntryBuilder.create(getAuditSession()), AuditTemplateType.PSS_USER_ANALYTICS_TRACKING_ID_SEARCH, analyticsTrackingId);
						}
					} else {
						throw new WebApplicationException(Response.Status.FORBIDDEN);
					}
				}
			}
			else
			{
				// Covers GROUP and also the null ALL type, so mixed listings are gated by the
				// group view permissions only.
				if (!hasPermission(PssPermission.USER_GROUP_VIEW_ALL, provider))
				{
					if (hasPermission(PssPermission.USER_GROUP_VIEW_SUPERVISED, provider) && loggedInUser != null)
						filter.supervisedByUserId = loggedInUser.getId();
					else
						throw new WebApplicationException(Response.Status.FORBIDDEN);
				}
			}
		}
		
		// The parent group name is resolved to an entity with the `errorUserSearchGroup` message
		// key. Only when an entity comes back does the filter gain a parent-group constraint,
		// direct members only if `immediateMembersOnly` is set.
		if (!StringUtil.isEmpty(groupname))
		{
			PssUserOrGroup parentGroup = sanitizeUserOrGroupFromDto(
				UserNameAdto.forUserName(groupname), false, 
				PssUserOrGroup.PssUserType.GROUP, "errorUserSearchGroup");
			if (parentGroup != null)
				filter.parentGroup(parentGroup.getId(), immediateMembersOnly);
		}
		
		Logic logic  = getLogic();

		// Counting opens its own read-only context and returns before any allowed-actions setup,
		// so a count request never reads those settings.
		if(count) {
			try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext() ) {
				return Response.ok(ctxt.db.pssUsersAndGroups.count(filter)).build();
			}
		}

		// Pre-compute settings for allowed actions once per request.
		SettingsController settings = logic.getSettings();
		// These settings are read once here and handed to the cache, so serialising many rows does
		// not re-read settings per row.
		boolean externalAppConfigEnabled = settings.isExternalAppConfigEnabled();
		boolean pendoEnabled = PssOptionalFeature.hasPendoAnalytics() && settings.getPendoAnalyticsSettings().enabled;
		boolean pendoUserAgreementRequired =  pendoEnabled && settings.getPendoAnalyticsSettings().userAgreementRequired;
		PssUserAllowedActionsCache allowedActionsCache = new PssUserAllowedActionsCache(getVisit(), externalAppConfigEnabled, pendoEnabled, pendoUserAgreementRequired);

		// Validate offset
		if (offset != null && offset < 0)
			return Response.status(Response.Status.BAD_REQUEST).entity("offset must be >= 0").build();

		// Offset-based pagination (server-side, JSON response)
		if (offset != null) {
			// Clearing `lastId` makes offset win over cursor when both are sent, as the parameter
			// docs promise.
			filter.lastId = null; // offset takes precedence
			Integer finalLimit = resolvePageLimit(limit);

			List<PssUserOrGroupAdto> users;
			// The page is fully converted to DTOs inside the context, because lazy associations
			// cannot be loaded once it closes.
			try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				users = ctxt.db.pssUsersAndGroups
					.findWithMinimalJoins(filter, finalLimit, offset)
					.stream()
					.map(ug -> {
						String allowedActions = allowedActionsCache.getAllowedActions(ug);
						return PssUserOrGroupAdto.of(ug, ug.getStats(), false, view, allowedActions, includeWifiPassword);
					})
					.toList();
			}
			return Response.ok(users).build();
		}

		// Cursor-based pagination (streaming)
		return Response.ok(
			getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), outputStream-> {
				// All serialisation happens inside the stream callback, which runs as the response
				// body is written, after this method has returned. The writer wraps the output
				// stream in UTF-8, and closing it at the end of the try also closes the underlying
				// stream.
				try(JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
					// The array is opened before the database context and closed after it, so
					// every row callback writes an element inside the same JSON array.
					writer.beginArray();
					try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
						// Offset is always null on this path, and limit is the raw query value
						// with no default or cap applied.
						ctxt.db.pssUsersAndGroups.processWithMinimalJoins(filter,
							limit, offset,
							ug -> userGroupToJson(view, includeWifiPassword, allowedActionsCache, writer, ug));
					}
					writer.endArray();
					writer.flush();
				}
			})).build();
	}
	
	// The annotation accepts either create permission. The body then demands the one that matches
	// the DTO's type, so a holder of only USER_CREATE cannot create a group.
	@PssPermissionRequired({PssPermission.USER_CREATE, PssPermission.USER_GROUP_CREATE})
	@POST
	@Description(value = "Create a new user/group, returning the new details", target = "method")
	@Operation(summary = "Create a new user/group, returning the new details",
		responses = {
			@ApiResponse(responseCode = "200", description = "User or Group",
				content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = PssUserOrGroupAdto.class))
			),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
			@ApiResponse(responseCode = "408", description = "Creating user or group took longer than max allowed time.")
		}
	)
	public PssUserOrGroupAdto create(@Parameter(schema = @Schema(implementation = PssUserOrGroupAdto.class)) PssUserOrGroupAdto dto)
	{
		// A missing type defaults to USER before the permission check, so the check matches what
		// will actually be created.
		if (dto.type == null)
			dto.type = PssUserOrGroup.PssUserType.USER;
		
		if (!hasPermission(
			dto.type == PssUserOrGroup.PssUserType.USER ?
				PssPermission.USER_CREATE : PssPermission.USER_GROUP_CREATE))
		{
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		
		// Only surrounding whitespace is trimmed; case and inner spaces are passed on unchanged.
		if (dto.username != null)
			dto.username = dto.username.trim();
		
		// The null second argument marks this as a create rather than an update of an existing
		// entity. The audit user's entity is passed as the actor.
		PssUserOrGroup ug = PssUserResource.updateUserOrGroupFromDto(
			getAuditUser().getPssUser(), null, dto, this);
		getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession());
		try(PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// Re-reads the saved entity in a fresh read-only context, so the returned DTO reflects
			// what was persisted, including any generated id.
			ug = ctxt.db.pssUsersAndGroups.get(ug);
			return PssUserOrGroupAdto.of(ug, null, true, PssResource.ResourceView.FULL, PssUserResource.createAllowedActions(this, ug).asString(), false);
		}
	}
	
	// Request body for the rename endpoint. Both names must be non-empty or the request is
	// rejected as bad.
	public static class UserRenameAdto
	{
		@Schema(description = "The old username")
		public String oldUsername;

		@Schema(description ="The new username")
		public String newUsername;
	}
	
	@POST
	@Path("/rename")
	@PssPermissionRequired(PssPermission.USER_REASSIGN)
	@Description(value = "Rename a user", target = "method")
	@Operation(summary = "Rename a user",
		responses = {
			@ApiResponse(responseCode = "204", description = "User renaming successful"),
			@ApiResponse(responseCode = "400", description = "Incomplete request"),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions"),
			@ApiResponse(responseCode = "404", description = "The user was not found")
		}
	)
	public void renameUser(@Parameter(schema = @Schema(implementation = UserRenameAdto.class)) UserRenameAdto dto)
	{
		if (dto == null || StringUtil.isEmpty(dto.oldUsername) || StringUtil.isEmpty(dto.newUsername))
			throw badRequest("Missing data");

		PssUserOrGroup ug;
		try(PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// The lookup, the deleted and group checks and the collection loading share one
			// context; any exception thrown here closes it through try-with-resources.
			ug = ctxt.db.pssUsersAndGroups.findByName(dto.oldUsername, true);
			if (ug == null || ug.isDeleted())
				throw notFound("Username not found");
			if (ug.isGroup())
				throw badRequest("Groups cannot be renamed");

			// Load the wifi networks while the context is still open
			Hibernate.initialize(ug.getWifiNetworks());
		}

		// The holder starts with empty details. It is filled only when the name truly changes,
		// ignoring case, and is then passed to the update.
		AtomicReference<UserAndGroupLogic.RenamedUserDetails> renamedUserDetails = new AtomicReference<>(new UserAndGroupLogic.RenamedUserDetails());

		String currentUsername = ug.getUsername();
		// A real rename, one that differs ignoring case, checks reserved names and existing users.
		// For example, renaming "bob" to "carol" when a deleted "carol" exists records "carol" as
		// the deleted name and goes ahead. An active "carol" is rejected.
		if (dto.newUsername != null && !StringUtil.areEqualIgnoringCase(dto.newUsername, currentUsername))
		{
			try(PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				if (PssUserOrGroup.isReservedUsername(dto.newUsername))
					throw badRequest("Cannot change username a reserved name");
				// Note: findByName(name, null, true) will return deleted users with the same name
				PssUserOrGroup existingUser = ctxt.db.pssUsersAndGroups.findByName(dto.newUsername, null, true);
				if (existingUser != null) {
					if (existingUser.isDeleted()) {
						renamedUserDetails.get().deletedUsername = dto.newUsername;
					} else {
						throw badRequest("The username is already taken");
					}
				}
			}

			renamedUserDetails.get().previousUsername = currentUsername;
			ug.updateUsername(dto.newUsername);
		}
		else if (dto.newUsername != null && !dto.newUsername.equals(currentUsername))
			ug.updateUsername(dto.newUsername);

		// Saves the entity with the collected rename details. The final `false` is passed as is.
		getLogic().userAndGroupLogic().updatePssUserOrGroup(ug, getAuditSession(), renamedUserDetails.get(), false);
	}
	
	@GET
	@Path("names/operators")
	@PssPermissionRequired
	@HideInWadl
	@Hidden
	public Collection<UserNameAdto> getOperatorNames(@QueryParam("operatorType") OperatorType operatorType) {
		// A hash set merges the two lists, so a user who is both a device and a vehicle operator
		// appears once. The order of the result is not defined.
		HashSet<UserNameAdto> results = new HashSet<>();
		if (operatorType == null || operatorType == OperatorType.DEVICE) {
			results.addAll(getUsersAndGroupNames(PssUserOrGroup.PssUserType.USER, PssPermission.RECORDER_OPERATE));
		}
		if (operatorType == null || operatorType == OperatorType.VEHICLE) {
			// A null type here lets both users and groups holding the vehicle permission count as
			// vehicle operators. Device operators are limited to users.
			results.addAll(getUsersAndGroupNames(null, PssPermission.VEHICLE_OPERATE));
		}
		return results;
	}
	
	@GET
	@Path("names/operators/lookahead")
	@PssPermissionRequired
	@HideInWadl
	@Hidden
	public Collection<UserNameAdto> getOperatorLookahead(
		@QueryParam("text") String text,
		@QueryParam("operatorType") OperatorType operatorType
	) {
		// When lookahead is disabled in the init settings, the endpoint answers not found instead
		// of an empty list.
		if (!getLogic().getInitSettings().getOperatorNamesLookaheadEnabled())
			throw notFound();
		if (operatorType != null)
			return getLogic().userAndGroupLogic().getOperatorByLookahead(text, operatorType);
		else
			{
			// With no operator type, device matches come first and vehicle matches follow; the
			// linked set keeps that order and drops repeats.
			LinkedHashSet<UserNameAdto> results = new LinkedHashSet<UserNameAdto>();
			results.addAll(getLogic().userAndGroupLogic().getOperatorByLookahead(text, OperatorType.DEVICE));
			results.addAll(getLogic().userAndGroupLogic().getOperatorByLookahead(text, OperatorType.VEHICLE));
			return results;
		}
	}
	
	@GET
	@Path("names/all")
	@PssPermissionRequired
	@HideInWadl
	@Hidden
	public List<UserNameAdto> getAllNames(@QueryParam("type") PssUserTypeSpecifier type)
	{
		// A missing or ALL type maps to null here, so the name list includes both users and
		// groups.
		return getLogic().userAndGroupLogic().getAllUsers(getRequestedUserType(type, null));
	}
	
	@Path("reassign")
	@HideInWadl
	@Hidden
	public PssUserReassignResource getReassignResource()
	{
		// Sub-resource locator: the returned resource handles every path under `reassign` with
		// this request's context.
		return new PssUserReassignResource(getResourceContext());
	}
	
	@GET
	@Path("export")
	@PssPermissionRequired(PssPermission.USERS_GROUPS_EXPORT)
	@Description("Export all users and groups as a CSV file.")
	@Operation(summary = "Export all users and groups as a CSV file.",
		description = "Exports all users and groups in the system to a CSV file. The CSV contains multiple " +
				"sections including user details, group details, roles, and relationships.",
		responses = {
			@ApiResponse(responseCode = "200", description = "CSV file containing exported users and groups",
				content = @Content(mediaType = "text/csv")),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions")
		}
	)
	public Response exportUsersAndGroups() {

		// The download name carries the server's current local date in ISO form.
		String filename = String.format("user-export-%s.csv", LocalDate.now());
		return createFileDownloadResponse(
			getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), outputStream-> {
				// Quote and escape are both the double quote, so embedded quotes are doubled, and
				// rows end with CRLF. The writer and the read-only context close together when the
				// callback ends, in reverse order of opening.
				try(CSVWriter writer = new CSVWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8),',', '"','"',"\r\n");
					PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
					// The handler is looked up when the body is written, not when the request
					// arrives. A missing registration fails the stream with an illegal-state
					// error.
					final UserExportFullReportHandler handler = reportHandlerProvider.getHandler(UserExportFullReportHandler.class)
							.orElseThrow(() -> new IllegalStateException("No handler found for class: " + UserExportFullReportHandler.class.getName()));
					handler.userExportFull(ctxt, writer, null, false, false);
				}
			}),
			filename, AuditTemplateType.USERS_SIMPLE_EXPORTED);
	}
	
	// Subscription request: `changeAlert` must be true or `subscribe` rejects the request.
	// `sendInitialAlert` makes the first poll return an event even before any change.
	public static class UsersSubscriptionAdto extends CreateSubscriptionRequestAdto
	{
		public boolean changeAlert;
		public boolean sendInitialAlert;
	}
	
	@POST
	@Path("subscribe")
	@HideInWadl
	@Hidden
	@PssPermissionRequired({
		PssPermission.USER_VIEW_SUPERVISED,
		PssPermission.USER_VIEW_ALL,
		PssPermission.USER_GROUP_VIEW_SUPERVISED,
		PssPermission.USER_GROUP_VIEW_ALL
	})
	public CreateSubscriptionResponseAdto subscribe(
		UsersSubscriptionAdto data)
	{
		// A null body is rejected before the feed is looked up.
		if (data == null)
			throw noData();

		FeedController controller = getFeedController(data.feedId);

		if (data.changeAlert)
		{
			// The factory is given a token so the subscription can be built with its identity. It
			// is registered with the feed before its id is returned to the caller.
			UsersChangedSubscription subscription = 
				FeedLogicSubscription.create(token -> new UsersChangedSubscription(token, controller, data.sendInitialAlert));
			controller.addSubscription(subscription);
			return new CreateSubscriptionResponseAdto(subscription.getId());
		}

		throw new WebApplicationException(
			Response.status(Response.Status.BAD_REQUEST).entity("changeAlert must be set").build());
	}
	
	// Bridges config-change notifications to one feed. A single pending flag means any number of
	// user changes between polls collapse into one UsersUpdated event.
	static class UsersChangedSubscription extends FeedLogicSubscription
		implements PssServerListener.ConfigChangeListener
	{
		/**
		 * Shared between the listener thread and the feed's event polling. Every read and write
		 * happens under this object's monitor.
		 */
		private boolean usersUpdated;
		
		private UsersChangedSubscription(CreateToken token, FeedController feed, boolean sendInitialAlert)
		{
			super(token, feed);
			
			usersUpdated = sendInitialAlert;
		}
		
		@Override
		public synchronized FeedEventAdto createEvent()
		{
			// Reading the event clears the flag, so each pending change is delivered once. Later
			// polls return null until another user change arrives.
			if (usersUpdated)
			{
				usersUpdated = false;
				return new FeedEventAdto.UsersUpdated();
			}
			else
				return null;
		}

		@Override public void configurationChanged(ConfigChangeInfo changes)
		{
			boolean trigger;
			synchronized (this)
			{
				// Triggers only on the move from not-pending to pending. For example, three user
				// changes before a poll give one trigger and one event.
				trigger = changes.usersUpdated && !usersUpdated;
				if (trigger)
					usersUpdated = true;
			}
			// `triggerEvent` is called after the monitor is released, so the feed can call back
			// into `createEvent` without this listener still holding the lock.
			if (trigger)
				triggerEvent();
		}
	}
	
	
	// private utility methods ------------------------------------------------

	private List<UserNameAdto> getUsersAndGroupNames(PssUserOrGroup.PssUserType type, PssPermission... permissions)
	{
		// The `false` and `null` arguments are passed unchanged. Any single listed permission
		// qualifies an entry; each caller here passes exactly one.
		return getLogic().userAndGroupLogic().getUsersOrGroupsWithPermissions(
			type, false, null, permissions);
	}
	
	// The same specifier maps differently per caller through `defaultType`. The list endpoint
	// passes USER, while count, names and the others pass null, which means no type filter.
	private PssUserOrGroup.PssUserType getRequestedUserType(PssUserTypeSpecifier requestedType, PssUserOrGroup.PssUserType defaultType)
	{
		if (requestedType!= null)
		{
			// The switch covers every enum constant, so no default branch is needed.
			return switch (requestedType) {
				case USER -> PssUserOrGroup.PssUserType.USER;
				case GROUP -> PssUserOrGroup.PssUserType.GROUP;
				case ALL -> null;
			};
		}
		// Used only when no type was sent.
		return defaultType;
	}

}
