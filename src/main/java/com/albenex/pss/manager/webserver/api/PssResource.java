/*
 * Abstract base for JSON REST resources that gives subclasses shared access to the application
 * Logic held in the servlet context and to the current request's PssVisit from the HTTP session.
 * Subclasses supply the request, response and servlet context through getResourceContext, and
 * nearly every helper reaches state through getLogic or getVisit, so the Logic attribute must be
 * set before most calls succeed. Helpers turn client-supplied names, IDs and patterns into users,
 * groups, devices and dock controllers, throwing HTTP errors when nothing resolves. It also builds
 * the visit at login, produces audited file-download responses and ETag-aware responses, and
 * offers static factories for status-coded WebApplicationExceptions.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.OAuth2UserToken;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.repositories.DeviceRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.util.ExceptionStringsUtil;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.LocaleAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyBearerAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssImpersonateUserProvider;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaSessionRequestManager;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpCookies;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import waffle.util.AuthorizationHeader;

/**
 * Class-level defaults: every resource method of a subclass produces and consumes JSON unless it
 * declares otherwise.
 */
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public abstract class PssResource {

	/**
	 * Servlet context attribute key under which getLogic looks up the Logic instance.
	 */
	public static final String LOGIC_INIT_PARAM = "PssResource-Logic";
	/**
	 * Servlet context attribute keys for the authenticators; getAuthenticator reads the digest and
	 * bearer entries.
	 */
	public static final String DIGEST_AUTHENTICATOR = "PssResource-DigestAuthenticator";
	public static final String BASIC_AUTHENTICATOR = "PssResource-BasicAuthenticator";

	public static final String BEARER_AUTHENTICATOR = "PssResource-BearerAuthenticator";
	public static final String USER_AGENT = "User-Agent";
	/**
	 * Sentinel password value a client sends to mean "keep the current password";
	 * isPasswordUpdated tests for it.
	 */
	public static final String PASSWORD_NO_CHANGE = "-(noChange)-";
	/**
	 * Placeholder in a user-name list that the name-resolving helpers replace with the logged-in
	 * user instead of looking it up by name.
	 */
	public static final String CURRENT_USER_PLACEHOLDER = "@@me@@";

	public static enum ResourceView { FULL, SUMMARY, SEARCH }

	/**
	 * Supplies the per-request servlet context, request and response; every helper below reads
	 * them through this.
	 */
	protected abstract PssResourceContext getResourceContext();

	/**
	 * Reports 503 both when the servlet context is missing and when the Logic attribute is not yet
	 * set, so a request arriving before startup has finished gets "Service starting up" instead of
	 * a null.
	 */
	protected Logic getLogic() {
		ServletContext servletContext = getResourceContext().getServletContext();
		if (servletContext == null) {
			throw new WebApplicationException(Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("servletContext is unset").build());
		}
		Logic logic = (Logic)servletContext.getAttribute(LOGIC_INIT_PARAM);
		if (logic == null) {
			throw new WebApplicationException(Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("Service starting up").build());
		}
		return logic;
	}

	protected DeviceLogic deviceLogic() {
		return getLogic().deviceLogic();
	}

	protected DependencyResolver dependencyResolver() {
		return getLogic().dependencyResolver();
	}

	/**
	 * Picks the bearer authenticator only when all four conditions hold; any other case, including
	 * a "Bearer ..." header while bearer auth is disabled in settings, falls back to the digest
	 * authenticator stored in the servlet context.
	 */
	protected PssApiKeyAuthenticator getAuthenticator(HttpServletRequest request) {
		ServletContext servletContext = getResourceContext().getServletContext();

		String auth = PssApiKeyAuthenticator.getAuthenticationScheme(request);

		final PssApiKeyAuthenticator authenticator;
		// The null check on getApiKeySettings must stay before the field read; && short-circuits
		// so a missing settings object never reaches bearerAuthenticationEnabled.
		if (auth != null && auth.startsWith("Bearer")
				&& PssOptionalFeature.hasApiKeyBearerAuth()
				&& getLogic().getSettings().getApiKeySettings() != null
				&& getLogic().getSettings().getApiKeySettings().bearerAuthenticationEnabled) {
			// use Bearer Token Authentication
			authenticator = (PssApiKeyBearerAuthenticator)servletContext.getAttribute(BEARER_AUTHENTICATOR);
		} else {
			// default to digest API key authentication
			authenticator = (PssApiKeyAuthenticator)servletContext.getAttribute(DIGEST_AUTHENTICATOR);
		}
		return authenticator;
	}

	protected MediaSessionRequestManager getMediaSessionRequestManager() {
		return getLogic().gridLogic().getMediaSessionRequestHandler();
	}

	/**
	 * Each failure case returns a NoopMediaGroup carrying a reason instead of null, checked in
	 * order: no visit, sessionless (temporary) visit, no existing HTTP session, then an empty
	 * mgroupid.
	 */
	protected MediaGroup getMediaGroup(String mgroupid) {
		HttpServletRequest request = getResourceContext().getHttpRequest();
		PssVisit visit = getVisit();
		if (visit == null) {
			return new NoopMediaGroup("not authenticated");
		}
		if (visit.isTemporary()) {
			return new NoopMediaGroup("media unavailable with sessionless auth");
		}
		// getSession(false) does not create a session, so a request without one gets the "no HTTP
		// session" group.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return new NoopMediaGroup("no HTTP session");
		}
		if (StringUtil.isEmpty(mgroupid)) {
			return new NoopMediaGroup("no mgroupid provided");
		}
		// The media source is fetched or created per HTTP session, so media groups of the same
		// session share it.
		return new MediaGroupImpl(
			MediaSource.getOrCreateSource(getLogic(), visit, getMediaSessionRequestManager(), session),
			visit, mgroupid);
	}

	/**
	 * Returns null when there is no visit or the visit is temporary; a feeds manager is only
	 * created for session-based visits.
	 */
	protected SessionFeedsManager getSubscriptionManager() {
		HttpServletRequest request = getResourceContext().getHttpRequest();
		HttpSession session = request.getSession(false);
		PssVisit visit = getVisit();
		if (visit != null && !visit.isTemporary()) {
			return getLogic().feedsLogic().createManager(session);
		}
		return null;
	}

	/**
	 * Turns a missing feed into the feed-expired error, for callers that need the feed to exist.
	 */
	protected FeedController getFeedController(String feedId) {
		FeedController fc = getFeedControllerIfExists(feedId);
		if (fc == null) throw PssWebApplicationException.newFeedExpired(feedId);
		return fc;
	}

	protected FeedController getFeedControllerIfExists(String feedId) {
		return getSubscriptionManager().getFeed(feedId);
	}

	protected PssLoggedInUser getAuthenticatedUser() {
		return getVisit().getLoggedInUser();
	}

	protected PssSubject getAuthenticatedSubject() {
		return getVisit().getSubject();
	}

	/**
	 * Falls back to the logged-in user when the visit names no default owner for new objects.
	 */
	protected PssUserOrGroup getDefaultObjectOwner() {
		PssUserOrGroup defaultObjectOwner = getVisit().getDefaultObjectOwner();
		if (defaultObjectOwner == null) {
			defaultObjectOwner = getLoggedInPssUser();
		}
		return defaultObjectOwner;
	}

	/**
	 * Null when the visit carries no logged-in user.
	 */
	protected PssUserOrGroup getLoggedInPssUser() {
		PssLoggedInUser u = getVisit().getLoggedInUser();
		return u == null ? null : u.getPssUser();
	}

	protected boolean isAuthenticatedUserAnAdmin() {
		PssSubject subject = getAuthenticatedSubject();
		return subject != null && subject.isAdmin();
	}

	/**
	 * An empty immutable set when there is no authenticated subject.
	 */
	protected Set<PssPermission> getAssignablePermissions() {
		PssSubject subject = getAuthenticatedSubject();
		if (subject == null) {
			return Set.of();
		}
		return getLogic().roleLogic().getAssignablePermissions(subject);
	}

	/**
	 * Without a visit the maximum assignment tier from PssRole is returned.
	 */
	protected int getLowestAssignableRoleTier() {
		PssVisit visit = getVisit();
		if (visit == null) {
			return PssRole.MAX_ASSIGNMENT_TIER;
		}
		return visit.getLowestAssignableRoleTier();
	}

	protected AuditUser getAuditUser() {
		return getVisit().getAuditEntryUser();
	}

	/**
	 * Without a visit the bundle comes from getDefaultUiBundle, that is, from Accept-Language or
	 * the server locale.
	 */
	protected UiBundle.Accessor getClientBundle() {
		PssVisit visit = getVisit();
		return visit != null ? visit.getClientBundle() : getDefaultUiBundle();
	}

	/**
	 * With no visit the audit session is built with a null user but still carries the request.
	 */
	public AuditSession getAuditSession() {
		PssVisit visit = getVisit();
		return AuditSession.from(visit == null ? null : visit.getAuditEntryUser(),
			getResourceContext().getHttpRequest());
	}

	/**
	 * Uses the current visit as permission provider; the two-argument overload denies when it is
	 * null.
	 */
	protected boolean hasPermission(PssPermission permission) {
		return hasPermission(permission, getVisit());
	}

	/**
	 * Marks each available locale as the server's or the client's, removes the "c" action when the
	 * caller lacks LANGUAGE_SELECT, then sorts the list in place before returning it.
	 */
	protected List<LocaleAdto> getAvailableLocales(boolean enable, boolean seeSpecialLocales) {
		List<LocaleAdto> locales = UiBundle.getAvailableLocales(enable, seeSpecialLocales);
		String serverLocale = getLogic().getSettings().getServerLocale();
		PssVisit visit = getVisit();
		String clientLocale = visit != null ? visit.getLocale() : null;
		for (LocaleAdto l : locales) {
			if (!hasPermission(PssPermission.LANGUAGE_SELECT)) {
				// replace strips every "c" character, so for example "rc" becomes "r".
				l.allowedActions = l.allowedActions.replace("c", "");
			}
			if (StringUtil.areEqual(l.localeName, serverLocale)) {
				l.setServer(true);
			}
			if (StringUtil.areEqual(l.localeName, clientLocale)) {
				l.setClient(true);
			}
		}
		// regular locales first, then advanced-only, then dev-only; by display name within each
		locales.sort((l1, l2) -> {
			// Boolean.compare orders false before true, so devOnly decides first, then
			// advancedOnly; a locale flagged both dev and advanced sorts after one that is
			// dev-only.
			if (l1.devOnly != l2.devOnly) {
				return Boolean.compare(l1.devOnly, l2.devOnly);
			}
			if (l1.advancedOnly != l2.advancedOnly) {
				return Boolean.compare(l1.advancedOnly, l2.advancedOnly);
			}
			// String.compareTo is case-sensitive, so display names starting with uppercase letters
			// sort ahead of lowercase ones.
			return l1.localeDisplayName.compareTo(l2.localeDisplayName);
		});
		return locales;
	}

	/**
	 * A null provider yields false, so a request without a visit or impersonated user has no
	 * permissions.
	 */
	protected boolean hasPermission(PssPermission permission, UserPermissionProvider provider) {
		return provider != null && provider.hasPermission(permission);
	}

	protected String getClientName() {
		return AuditSession.getClientName(getResourceContext().getHttpRequest());
	}

	/**
	 * Reads the visit attached to the current request; callers treat a null result as "not logged
	 * in".
	 */
	protected PssVisit getVisit() {
		HttpServletRequest request = getResourceContext().getHttpRequest();
		return PssVisit.get(request, false, false);
	}

	/** The visit of the session, or a new public-access visit (with a CSRF token) when there is none. */
	protected PssVisit getOrCreatePublicVisit() {
		PssVisit visit = getVisit();
		// The visit created here uses the public-access audit user.
		return visit != null ? visit : com.albenex.pss.manager.webserver.AutoLoginUtil.setupVisitForPublicAccess(
			getResourceContext().getHttpRequest(), AuditUser.PUBLIC_ACCESS_USER);
	}

	/**
	 * Lock owner combines the audit user's name and the client name; null only when no audit
	 * session is built.
	 */
	protected WebLockOwner getWebLockOwner() {
		AuditSession session = getAuditSession();
		if (session != null) {
			return new WebLockOwner(session.getUser().getUserName(), session.getClient());
		}
		return null;
	}

	protected String getAgentString() {
		HttpServletRequest request = getResourceContext().getHttpRequest();
		return request.getHeader(USER_AGENT);
	}

	/**
	 * Instance form of createVisit: takes request and response from the resource context and the
	 * API key from the authenticated audit user.
	 */
	protected PssVisit createVisit(AuthenticateResult authResult, boolean autoLogoutIfInactive, String urlPrefix,
			boolean useCsrfToken, boolean useCsrfCookie, UiBundle.Accessor uiBundle, boolean manualElevation,
			LoginType loginType, PssSubject subject, String realmId, OAuth2UserToken userToken) {
		HttpServletRequest request = getResourceContext().getHttpRequest();
		HttpServletResponse response = getResourceContext().getHttpResponse();
		return createVisit(getLogic(), request, response, authResult, authResult.getAuditUser().getApiKey(),
			autoLogoutIfInactive, urlPrefix, useCsrfToken, useCsrfCookie, uiBundle, manualElevation, loginType,
			subject, realmId, userToken);
	}

	/**
	 * Builds the login visit: a PssLoggedInUser only when authentication produced a PSS user, an
	 * optional CSRF token, visit flags, then stores the visit in the HTTP session.
	 */
	public static PssVisit createVisit(Logic logic, HttpServletRequest request, HttpServletResponse response,
			AuthenticateResult authResult, ApiKey apiKey, boolean autoLogoutIfInactive, String urlPrefix,
			boolean useCsrfToken, boolean useCsrfCookie, UiBundle.Accessor uiBundle, boolean manualElevation,
			LoginType loginType, PssSubject subject, String realmId, OAuth2UserToken userToken) {
		PssLoggedInUser loggedInUser = authResult.getPssUser() != null
			? new PssLoggedInUser(logic, authResult.getPssUser(), manualElevation)
			: null;
		PssVisit visit = new PssVisit(logic, authResult.getAuditUser(), loggedInUser, apiKey, subject, uiBundle,
			loginType);
		if (useCsrfToken) {
			// The token is 24 characters drawn from the 36 lowercase letters and digits listed.
			String token = PssStringUtil.createRandomKey("0123456789abcdefghijklmnopqrstuvwxyz", 24);
			visit.setCsrfToken(token);
			if (useCsrfCookie) {
				// Cookie "csrfToken" carries the same token; it is marked secure only for HTTPS
				// requests and uses the SameSite setting from the init settings.
				HttpCookies.setOrUpdateCookie(request, response, "csrfToken", token, request.isSecure(), true,
					logic.getInitSettings().getWebHttpSameSiteCookies());
			}
		}
		visit.setAutoLogoutIfInactive(autoLogoutIfInactive);
		visit.setCustomUrlPrefix(urlPrefix);
		// The special login mode is set before the elevation flag is added, so that flag is not
		// overwritten.
		visit.setSpecialLoginMode(authResult.getSpecialLoginMode());
		if (loggedInUser != null && loggedInUser.requiresElevation()) {
			// special login mode flag for a user that still needs elevation
			visit.addSpecialLoginMode(16);
		}
		visit.setRealmId(realmId);
		visit.setUserToken(userToken);
		// getSession() creates the session when none exists, and storing under "VISIT" happens
		// last so only the fully configured visit is published.
		request.getSession().setAttribute("VISIT", visit);
		return visit;
	}

	/**
	 * Both null and 0 mean "no date", so 0L gives null rather than the epoch.
	 */
	protected Date dateTimeFromLong(Long l) {
		if (l != null && l != 0L) {
			return new Date(l);
		}
		return null;
	}

	/**
	 * Same null/0 rule; the millisecond value is read as a UTC midnight and converted to a
	 * LocalDate.
	 */
	protected LocalDate localDateFromUtcMidnightLong(Long l) {
		if (l != null && l != 0L) {
			return DateUtil.utcMidnightDateToLocalDate(new Date(l));
		}
		return null;
	}

	/**
	 * Resolves names to users only, reporting a group with wrongTypeErrorCode; exact names, no
	 * wildcards.
	 */
	protected List<PssUserOrGroup> sanitizeUsersFromNames(Collection<String> userNames, String wrongTypeErrorCode) {
		return getUsersAndGroupsFromNames(userNames,
			PssUserOrGroup.PssUserType.USER,
			wrongTypeErrorCode, false
		);
	}

	/**
	 * Resolves names to users or groups of any type by exact name.
	 */
	protected List<PssUserOrGroup> sanitizeUsersAndGroupsFromNames(Collection<String> userOrGroupNames) {
		return getUsersAndGroupsFromNames(userOrGroupNames, null, null, false);
	}

	/**
	 * Resolves users or groups, treating each name as a "like" pattern that may match several
	 * entries.
	 */
	protected List<PssUserOrGroup> sanitizeUsersAndGroupsFromNamesWithWildcard(Collection<String> userOrGroupNames) {
		return getUsersAndGroupsFromNames(userOrGroupNames, null, null, true);
	}

	/**
	 * Returns null for null or empty input, not an empty list, and throws only when no name
	 * matched; partial matches are returned with unmatched names dropped, e.g. ["alice", "nosuch"]
	 * yields just alice.
	 */
	protected List<PssUserOrGroup> getUsersAndGroupsFromNames(Collection<String> userOrGroupNames, PssUserOrGroup.PssUserType requiredType, String wrongTypeErrorCode, boolean isWildcardEnabled) {
		if (CollectionUtil.isEmpty(userOrGroupNames)) {
			return null;
		}

		// A list holding only the placeholder skips the database and returns the logged-in user
		// directly.
		if (userOrGroupNames.size() == 1 && userOrGroupNames.contains(CURRENT_USER_PLACEHOLDER)) {
			return CollectionUtil.list(getLoggedInPssUser());
		}

		List<PssUserOrGroup> maybeUsersOrGroups = findUsersOrGroupsFromNames(userOrGroupNames, requiredType, isWildcardEnabled);

		if (CollectionUtil.isEmpty(maybeUsersOrGroups)) {
			// The error lists every requested name joined by ", ", e.g. "alice, bob".
			throw new PssWebApplicationException(
				requiredType == PssUserOrGroup.PssUserType.USER
					? "errorUnknownUser"
					: "errorUnknownUserOrGroup",
				StringUtils.join(userOrGroupNames, ", "));
		}

		// Type checking happens after resolution, so the first match of the wrong type raises
		// wrongTypeErrorCode.
		if (requiredType != null) {
			testCollectionForUserType(maybeUsersOrGroups, requiredType, wrongTypeErrorCode);
		}

		return maybeUsersOrGroups;
	}

	/**
	 * Runs in a read-only context closed by try-with-resources; collecting into a HashSet merges
	 * an entity found by several names or patterns, and the returned list's order is not the input
	 * order.
	 */
	protected List<PssUserOrGroup> findUsersOrGroupsFromNames(Collection<String> userOrGroupNames, PssUserOrGroup.PssUserType requiredType, boolean isWildcardEnabled) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			HashSet<PssUserOrGroup> usersOrGroups = new HashSet<>();
			for (String name : userOrGroupNames) {
				if (name.equals(CURRENT_USER_PLACEHOLDER)) {
					usersOrGroups.add(getLoggedInPssUser());
				} else {
					if (isWildcardEnabled) {
						// In wildcard mode requiredType is passed to the pattern search; the
						// exact-name branch below does not use it.
						List<PssUserOrGroup> maybeUsersOrGroups = ctxt.db.pssUsersAndGroups.findByNameLike(name, requiredType);
						usersOrGroups.addAll(maybeUsersOrGroups);
					} else {
						PssUserOrGroup maybeUserOrGroup = ctxt.db.pssUsersAndGroups.findByName(name, true);
						if (maybeUserOrGroup != null) {
							usersOrGroups.add(maybeUserOrGroup);
						}
					}
				}
			}
			return new ArrayList<>(usersOrGroups);
		}
	}

	/*
	 * Resolved by ID where given, otherwise by name.
	 * The only permissible result here is a USER.
	 */
	protected PssUserOrGroup sanitizeUserFromDto(UserNameAdto userAdto, boolean allowDeleted, String wrongTypeErrorCode) {
		return sanitizeUserOrGroupFromDto(userAdto, allowDeleted, PssUserOrGroup.PssUserType.USER, wrongTypeErrorCode);
	}

	protected PssUserOrGroup sanitizeUserOrGroupFromDto(UserNameAdto userAdto, boolean allowDeleted) {
		return sanitizeUserOrGroupFromDto(getLogic(), userAdto, allowDeleted, null, null);
	}

	protected PssUserOrGroup sanitizeUserOrGroupFromDto(UserNameAdto userAdto, boolean allowDeleted, PssUserOrGroup.PssUserType requiredType, String wrongTypeErrorCode) {
		return sanitizeUserOrGroupFromDto(getLogic(), userAdto, allowDeleted, requiredType, wrongTypeErrorCode);
	}

	protected List<PssUserOrGroup> sanitizeUsersOrGroupsFromDtos(Collection<UserNameAdto> userNames) {
		return sanitizeUsersOrGroupsFromDtos(getLogic(), userNames, "errorUnknownUserOrGroup");
	}

	/**
	 * Picks the not-found error code from requiredType: null gives errorUnknownUserOrGroup, USER
	 * gives errorUnknownUser, anything else errorUnknownGroup.
	 */
	protected static PssUserOrGroup sanitizeUserOrGroupFromDto(Logic logic, UserNameAdto userAdto, boolean allowDeleted, PssUserOrGroup.PssUserType requiredType, String wrongTypeErrorCode) {
		String errorCode = requiredType == null
			? "errorUnknownUserOrGroup"
			: requiredType == PssUserOrGroup.PssUserType.USER
				? "errorUnknownUser"
				: "errorUnknownGroup";
		List<PssUserOrGroup> ugs = sanitizeUsersOrGroupsFromDtos(logic, Collections.singletonList(userAdto), errorCode);
		// The deleted check runs before the type check, so a deleted entry of the wrong type
		// reports errorUserOrGroupDeleted.
		if (!allowDeleted) {
			testCollectionForDeletedUsersOrGroups(ugs);
		}
		// The single-element input either resolves or throws in the helper, so index 0 holds the
		// resolved entry.
		PssUserOrGroup ug = ugs.get(0);
		if (requiredType != null && requiredType != ug.getType()) {
			throw new PssWebApplicationException(wrongTypeErrorCode, ug.toString());
		}
		return ug;
	}

	/**
	 * Unlike the name-based lookup, each DTO must resolve or the call throws at once, so no
	 * partial results are returned; empty input gives an empty list rather than null.
	 */
	protected static List<PssUserOrGroup> sanitizeUsersOrGroupsFromDtos(Logic logic, Collection<UserNameAdto> userNames, String noSuchUserErrorCode) {
		if (userNames == null || userNames.isEmpty()) {
			return CollectionUtil.list(new PssUserOrGroup[0]);
		}
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			HashSet<PssUserOrGroup> users = new HashSet<PssUserOrGroup>();
			for (UserNameAdto userName : userNames) {
				PssUserOrGroup userOrGroup;
				// An ID takes precedence over a name when both are set; a DTO with neither is a
				// 400.
				if (userName.id != null) {
					userOrGroup = ctxt.db.pssUsersAndGroups.getById(userName.id, true);
					if (userOrGroup == null) {
						throw new PssWebApplicationException(noSuchUserErrorCode, "ID " + userName.id);
					}
				} else if (userName.name != null) {
					userOrGroup = ctxt.db.pssUsersAndGroups.findByName(userName.name, true);
					if (userOrGroup == null) {
						throw new PssWebApplicationException(noSuchUserErrorCode, userName.name);
					}
				} else {
					throw badRequest("User has no id or name");
				}
				// Duplicates, such as the same user given by ID and by name, collapse in the
				// HashSet.
				users.add(userOrGroup);
			}
			return new ArrayList<PssUserOrGroup>(users);
		}
	}

	/**
	 * Uses a read-only device repository closed after the search; null or empty input is passed
	 * straight to the searcher.
	 */
	protected List<Device> sanitizeDevices(Collection<String> devicePatterns, boolean byDisplayId) {
		EntityRepositoryFactory entityRepositoryFactory = dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);
		try (DeviceRepository repo = entityRepositoryFactory.createReadOnly(DeviceRepository.class)) {
			DeviceSearcher deviceSearcher = new DeviceSearcher(repo, false, byDisplayId);
			return deviceSearcher.search(devicePatterns);
		}
	}

	/**
	 * Null for null or empty input; otherwise searches with both searcher flags set.
	 */
	protected List<Device> sanitizeDevicesFromWildcards(Collection<String> devicePatterns) {
		if (devicePatterns != null && !devicePatterns.isEmpty()) {
			EntityRepositoryFactory entityRepositoryFactory = dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);
			try (DeviceRepository repo = entityRepositoryFactory.createReadOnly(DeviceRepository.class)) {
				DeviceSearcher deviceSearcher = new DeviceSearcher(repo, true, true);
				return deviceSearcher.search(devicePatterns);
			}
		} else return null;
	}

	/**
	 * Null for empty input; by short ID each pattern may match several controllers, otherwise each
	 * is an exact did lookup, and the call throws only when nothing at all matched.
	 */
	protected List<DockController> sanitizeDockControllers(Collection<String> dockControllerPatterns, boolean byShortId) {
		if (dockControllerPatterns == null || dockControllerPatterns.isEmpty())
			return null;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			HashSet<DockController> dockControllers = new HashSet<>();
			for (String dockControllerPattern : dockControllerPatterns) {
				if (byShortId) {
					dockControllers.addAll(ctxt.db.dockControllers.findByShortId(dockControllerPattern));
				} else {
					DockController dockController = ctxt.db.dockControllers.findByDid(dockControllerPattern);
					if (dockController != null) {
						dockControllers.add(dockController);
					}
				}
			}
			if (dockControllers.isEmpty()) {
				throw new PssWebApplicationException("dockControllerErrorUnknown",
					StringUtils.join(dockControllerPatterns, ", "));
			}
			return new ArrayList<>(dockControllers);
		}
	}

	/**
	 * Surrounding whitespace is trimmed; any string UUID.fromString rejects becomes a 400 "Invalid
	 * UUID".
	 */
	protected static UUID sanitizeUUID(String rawUUID) {
		try {
			return UUID.fromString(StringUtil.trimToEmpty(rawUUID));
		} catch (IllegalArgumentException e) {
			throw badRequest("Invalid UUID");
		}
	}

	/**
	 * Computes what video-file visibility the current visit may request for the given flags.
	 */
	protected OwnedItemVisibility getPermittedVideoFileVisibility(boolean includeLive, boolean includeDeleted, boolean owned, boolean shared, boolean supervised) {
		return VideoFileFilter.getPermittedVideoFileVisibility(
			getVisit(), includeLive, includeDeleted, owned, shared, supervised, false
		);
	}

	/**
	 * Computes what incident visibility the current visit may request for the given flags.
	 */
	protected OwnedItemVisibility getPermittedIncidentVisibility(boolean includeLive, boolean includeDeleted, boolean owned, boolean shared, boolean supervised) {
		return IncidentFilter.getPermittedIncidentVisibility(
			getVisit(), includeLive, includeDeleted, owned, shared, supervised
		);
	}

	/**
	 * Null incidents and child incidents both produce 404; otherwise the allowed actions depend on
	 * the visit, the edit mode and the playback-reason recording threshold from settings.
	 */
	protected IncidentAllowedActions getAllowedActionsForVisibleIncident(Incident incident, IncidentAllowedActions.ClipEditMode incidentEditMode) {
		if (incident == null || incident.isChildIncident()) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		} else {
			return new IncidentAllowedActions(incident, getVisit(),
				incidentEditMode, getLogic().getSettings().getPlaybackReasonRequiredRecordingTimeThreshold());
		}
	}

	protected IncidentAllowedActions getAllowedActionsForExistingVisibleIncident(Incident incident) {
		return getAllowedActionsForVisibleIncident(incident, IncidentAllowedActions.ClipEditMode.EXISTING);
	}

	/**
	 * Throws on the first deleted entry, naming it.
	 */
	protected static void testCollectionForDeletedUsersOrGroups(Collection<? extends PssUserOrGroup> ugs) {
		for (PssUserOrGroup ug : ugs) {
			if (ug.isDeleted()) throw new PssWebApplicationException("errorUserOrGroupDeleted", ug.toString());
		}
	}

	/**
	 * @throws PssWebApplicationException if we're adding a deleted user/group
	 */
	protected static void testCollectionsForAddedDeletedUsersOrGroups(Collection<? extends PssUserOrGroup> previousUgs, Collection<? extends PssUserOrGroup> newUgs) {
		// Only entries new in newUgs are checked, so an already-present deleted member may stay;
		// e.g. previous {a (deleted)} and new {a, b} checks only b. Membership uses contains,
		// hence equals.
		List<PssUserOrGroup> delta = new ArrayList<>();
		for (PssUserOrGroup user : newUgs) {
			if (!previousUgs.contains(user)) {
				delta.add(user);
			}
		}
		if (!delta.isEmpty()) {
			testCollectionForDeletedUsersOrGroups(delta);
		}
	}

	/**
	 * Throws on the first entry whose type differs, naming that entry.
	 */
	protected static void testCollectionForUserType(Collection<PssUserOrGroup> ugs, PssUserOrGroup.PssUserType requiredType, String errorCode) {
		for (PssUserOrGroup ug : ugs) {
			if (ug.getType() != requiredType) throw new PssWebApplicationException(errorCode, ug.toString());
		}
	}

	/**
	 * Copies by serializing to JSON and reading back with the web API Gson, using the runtime
	 * class so subclasses survive; only state that this Gson serializes is carried into the copy.
	 */
	protected static <T> T gsonClone(T o) {
		if (o == null) {
			return null;
		} else {
			Gson gson = MetadataGsonBuilder.createWebApiGson(false);
			return (T) gson.fromJson(gson.toJson(o), o.getClass());
		}
	}

	/**
	 * Null or empty values pass; length is counted in UTF-16 chars, so with maxLength 5 "abcdef"
	 * fails.
	 */
	protected void validateOptionalStringField(String value, String fieldName, int maxLength) {
		if (!StringUtil.isEmpty(value)) {
			if (value.length() > maxLength) {
				throw new WebApplicationException(
					Response.status(Response.Status.BAD_REQUEST).entity(ExceptionStringsUtil.getErrFieldMaxLength(fieldName, maxLength)).build());
			}
		}
	}

	/**
	 * Rejects empty values first, then over-long ones; e.g. maxLength 10 and an 11-character value
	 * gives the max-length error.
	 */
	protected void validateMandatoryStringField(String value, String fieldName, int maxLength) {
		if (StringUtil.isEmpty(value)) {
			throw new WebApplicationException(
				Response.status(Response.Status.BAD_REQUEST).entity(ExceptionStringsUtil.getErrFieldMustBeProvided(fieldName)).build());
		}
		if (value.length() > maxLength) {
			throw new WebApplicationException(
				Response.status(Response.Status.BAD_REQUEST).entity(ExceptionStringsUtil.getErrFieldMaxLength(fieldName, maxLength)).build());
		}
	}

	/**
	 * Bounds are inclusive: with min 1 and max 5, 5 passes and 6 fails; null fails as not
	 * provided.
	 */
	protected void validateRangeValue(Integer value, String fieldName, int min, int max) {
		if (value == null) {
			throw badRequest(ExceptionStringsUtil.getErrFieldMustBeProvided(fieldName));
		}
		if (value < min || value > max) {
			throw badRequest(ExceptionStringsUtil.getErrFieldRange(fieldName, min, max));
		}
	}

	/**
	 * True only when the Authorization header names the Negotiate or NTLM security package; no
	 * header, Basic or Bearer give false.
	 */
	protected boolean isPassthroughAuthRequest() {
		HttpServletRequest request = getResourceContext().getHttpRequest();
		AuthorizationHeader authorizationHeader = new AuthorizationHeader(request);
		if (authorizationHeader.isNull()) {
			return false;
		}
		String pkg = authorizationHeader.getSecurityPackage();
		return (StringUtil.areEqual(pkg, "Negotiate") || StringUtil.areEqual(pkg, "NTLM"));
	}

	/**
	 * Passes the raw request and response with the realm ID to the authentication manager; login
	 * failures surface as PssLoginException.
	 */
	protected AuthProcessResponseDto getPassthroughIdentity(String realmId) throws PssLoginException {
		return getLogic().getVdsAuthenticationManagerLogic().authenticate(realmId,
			getResourceContext().getHttpRequest(),
			getResourceContext().getHttpResponse());
	}

	/**
	 * These factories return rather than throw the exception, so callers write "throw notFound()";
	 * a null message gives a response with no body.
	 */
	public static WebApplicationException notFound() {
		return notFound(null);
	}

	public static WebApplicationException notFound(String errorMessage) {
		return webException(Response.Status.NOT_FOUND, errorMessage);
	}

	public static WebApplicationException forbidden() {
		return forbidden(null);
	}

	public static WebApplicationException forbidden(String errorMessage) {
		return webException(Response.Status.FORBIDDEN, errorMessage);
	}

	/**
	 * 400 with the given message as body, when the message is not empty.
	 */
	public static WebApplicationException badRequest(String errorMessage) {
		return webException(Response.Status.BAD_REQUEST, errorMessage);
	}

	public static WebApplicationException serverError(String errorMessage) {
		return webException(Response.Status.INTERNAL_SERVER_ERROR, errorMessage);
	}

	/** Throws {@link #badRequest(String)}. */
	public static void throwBadRequest(String errorMessage) {
		throw badRequest(errorMessage);
	}

	/**
	 * 400 for a missing request body.
	 */
	public static WebApplicationException noData() {
		return badRequest("No request data provided.");
	}

	public static WebApplicationException conflict(String errorMessage) {
		return webException(Response.Status.CONFLICT, errorMessage);
	}

	/**
	 * Attaches the message as the entity only when it is not empty, so null or "" yields a
	 * bodiless response with just the status.
	 */
	public static WebApplicationException webException(Response.Status status, String errorMessage) {
		Response.ResponseBuilder resp = Response.status(status);
		if (StringUtil.isNotEmpty(errorMessage)) {
			resp = resp.entity(errorMessage);
		}
		return new WebApplicationException(resp.build());
	}

	/**
	 * Chooses the bundle from the request's Accept-Language header, subject to the server-locale
	 * setting.
	 */
	protected UiBundle.Accessor getDefaultUiBundle() {
		return getUiBundle(getLogic(), getResourceContext().getHttpRequest().getHeader("Accept-Language"));
	}

	public static UiBundle.Accessor getUiBundle(Logic logic, String acceptLanguageHeader) {
		// Decide which client bundle to use for login. If the server config declares
		// that it should be locked to the server locale, use that. Otherwise use
		// the request Accept-Language.
		UiBundle.Accessor uiBundle = null;
		if (!logic.getSettings().getUseServerLocaleForLogin()) {
			uiBundle = UiBundle.getUiBundleFromLocaleHeader(acceptLanguageHeader);
		}
		// Also falls back to the server bundle when the header yields no bundle, for example a
		// missing header.
		if (uiBundle == null) {
			uiBundle = logic.getServerBundle();
		}
		return uiBundle;
	}

	/**
	 * Delegates to AttachedFiles with the current request and Logic.
	 */
	protected AttachedFileUploadMetadataAdto createAttachedFile(AttachedFileUploadMetadataAdto data,
																AttachedFile.AttachmentType attachmentType) {
		return AttachedFiles.createAttachedFile(data, getResourceContext().getHttpRequest(), getLogic(), attachmentType);
	}

	/**
	 * Resolves the uploaded file by ID through AttachedFiles using the current request.
	 */
	protected AttachedFile attachUploadedFile(long fileId) {
		return AttachedFiles.getUploadedAttachedFile(getResourceContext().getHttpRequest(), fileId);
	}

	/**
	 * The audit entry's only parameter is the file name.
	 */
	protected Response createFileDownloadResponse(Object entity, String filename, AuditTemplateType auditTemplateType) {
		return createFileDownloadResponseWithAuditTemplateAndParams(entity, filename, auditTemplateType, filename);
	}

	protected Response createFileDownloadResponseWithAuditTemplateAndParams(Object entity, String filename, AuditTemplateType auditTemplateType, Object... objects) {
		return createFileDownloadResponseWithAuditEntry(
			entity,
			filename,
			AuditEntryBuilder.create(getAuditSession()),
			auditTemplateType,
			objects
		);
	}

	/**
	 * A null template skips auditing; otherwise the audit entry is logged before the response is
	 * built, so it is recorded whether or not the client completes the download.
	 */
	protected Response createFileDownloadResponseWithAuditEntry(Object entity, String filename, AuditEntryBuilder auditEntryBuilder, AuditTemplateType auditTemplateType, Object... objects) {
		if (auditTemplateType != null) {
			getLogic().auditLogic().logAudit(auditEntryBuilder, auditTemplateType, objects);
		}
		// Body is sent as octet-stream with an attachment disposition, plus a download cookie
		// flagged true; its secure flag follows HTTPS.
		return Response.ok(entity)
			.type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
			.header("Content-Disposition", FileUtil.filenameAsCDAttachment(filename))
			.header("Set-Cookie", HttpUtil.createFileDownloadCookie(getResourceContext().getHttpRequest(), true, useSecureCookies()))
			.build();
	}

	/**
	 * Failure counterpart: no body, download cookie flagged false.
	 */
	protected Response createFailedFileDownloadResponse(int status) {
		return Response.status(status)
			.header("Set-Cookie", HttpUtil.createFileDownloadCookie(getResourceContext().getHttpRequest(), false, useSecureCookies()))
			.build();
	}

	protected Response createFailedFileDownloadResponse(Response.Status status) {
		return createFailedFileDownloadResponse(status.getStatusCode());
	}

	/**
	 * @return false if param is the magic password value {@link #PASSWORD_NO_CHANGE}, true otherwise
	 */
	protected static boolean isPasswordUpdated(String password) {
		// Null also counts as not updated, not only the sentinel.
		return password != null && !password.equals(PASSWORD_NO_CHANGE);
	}

	/**
	 * The visit is read once when the predicate is built, and every later test uses that visit.
	 */
	protected Predicate<CustomField> canReadFieldPredicate() {
		PssVisit visit = getVisit();
		return cf -> CustomFields.canRead(cf, visit);
	}

	protected static boolean isTrue(Boolean b) {
		return ObjectUtil.isTrue(b);
	}

	/**
	 * Returns {@link jakarta.ws.rs.core.Response.Status#NOT_MODIFIED} if the If-None-Match header matches the ETag,
	 * otherwise a response with the entity obtained from the producer.
	 *
	 * @param etag the new ETag returned in the headers
	 * @param producer supplies the entity (or a response builder), only called when the ETag did not match
	 * @return Response which would be returned
	 */
	protected Response ifNoneMatch(String etag, Supplier<?> producer) {
		// Exact string comparison: a header listing several ETags or a differing weak/strong form
		// does not match, so the full entity is produced.
		String ifMatch = getResourceContext().getHttpRequest().getHeader("If-None-Match");
		Response.ResponseBuilder builder;
		if (ifMatch != null && ifMatch.equals(etag)) {
			builder = Response.notModified();
		} else {
			Object entity = producer.get();
			// A producer may return a ResponseBuilder to control status and headers; anything else
			// becomes a 200 body.
			if (entity instanceof Response.ResponseBuilder) {
				builder = (Response.ResponseBuilder)entity;
			} else {
				builder = Response.ok(entity);
			}
		}
		// ETag and must-revalidate are set on both the 304 and the full response.
		builder.header("ETag", etag);
		// clients must revalidate cached responses
		CacheControl cc = new CacheControl();
		cc.setMustRevalidate(true);
		return builder.cacheControl(cc).build();
	}

	/**
	 * Empty searchAs returns null before the API-key check, so ordinary callers need no API key;
	 * otherwise the audit user must have logged in with an API key and the named user must exist,
	 * or the call is a 400.
	 */
	protected PssImpersonateUserProvider getPssImpersonateUserProvider(String searchAs) {
		try (PssHibernateThreadContext readOnlyContext = getLogic().getReadOnlyContext()) {
			// The double negation means "searchAs is empty".
			if (!StringUtil.isNotEmpty(searchAs)) {
				return null;
			}

			if (getAuditUser().getApiKey() == null) {
				throw badRequest("To search on behalf of a user, you should log in using an API Key");
			}

			PssUserOrGroup pssImpersonateUser = getLogic().userAndGroupLogic().findPssUser(searchAs);
			if (pssImpersonateUser == null) {
				throw badRequest("Could not find user");
			}
			return new PssImpersonateUserProvider(getLogic(), pssImpersonateUser);
		}
	}

	/**
	 * Uses the impersonated user when searchAs names one, otherwise the current visit, which may
	 * be null.
	 */
	protected UserPermissionProvider getVisitOrImpersonateUserProvider(String searchAs) {
		PssImpersonateUserProvider impersonateUserProvider = getPssImpersonateUserProvider(searchAs);
		return impersonateUserProvider == null
			? getVisit()
			: impersonateUserProvider;
	}

	/**
	 * Uses a writable context and commits because getOrCreate may insert a stats record; a null
	 * user gives null.
	 */
	protected PssUserStats getLoggedInUserStats(PssUserOrGroup loggedInUser) {
		if (loggedInUser == null) {
			return null;
		} else {
			try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
				PssUserStats stats = ctxt.db.pssUserStats.getOrCreate(loggedInUser);
				ctxt.commit();
				return stats;
			}
		}
	}

	/**
	 * Secure cookies are used only when the request came in over HTTPS.
	 */
	protected boolean useSecureCookies() {
		return getResourceContext().getHttpRequest().isSecure();
	}

	protected MediaGroupBatchCookieDirectiveTarget getResponseMediaCookieTarget() {
		// For a null server the media session cookie goes straight into this response; for a given
		// server an X-Media-Cookie-Setup header carries that server's directive; a null source
		// adds nothing.
		return (source, server) -> {
			if (source != null) {
				if (server == null) {
					getResourceContext().getHttpResponse().addHeader("Set-Cookie", source.getMediaSessionCookieValue(false, useSecureCookies()));
				} else {
					getResourceContext().getHttpResponse().addHeader("X-Media-Cookie-Setup", source.getCookieSetupDirective(server));
				}
			}
		};
	}

	protected void clearSession(HttpServletRequest request) {
		// Redaction state is cleared first because it reads the visit from the session that
		// invalidate destroys next.
		clearCalipsaToken();
		// getSession(false) avoids creating a session only to invalidate it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		// The media session cookie is deleted even when there was no session.
		clearMediaSessionCookie();
	}

	protected void clearMediaSessionCookie() {
		getResourceContext().getHttpResponse().addHeader("Set-Cookie", MediaSource.getMediaSessionDeleteCookieValue());
	}

	protected void clearCalipsaToken() {
		getLogic().calipsaRedactionLogic().clearVisit(getVisit());
	}

	/**
	 * Locale of the current visit, with the server locale as fallback.
	 */
	protected CFLocale getLocale() {
		PssVisit visit = getVisit();

		// With no visit the requested locale is null and the server locale applies.
		return new CFLocale(
			visit != null
				? visit.getLocale()
				: null,
			getLogic().getSettings().getServerLocale()
		);
	}

	protected String normalizeLanguageCode(String languageCode) {

		// Without AUDIT_LOG_LANGUAGE_SELECT the result is always "en", even for a valid explicit
		// code.
		if (!hasPermission(PssPermission.AUDIT_LOG_LANGUAGE_SELECT)) {
			return "en";
		}

		String locale = languageCode != null
			? languageCode
			: getLocale().getRequestedLocale();

		// Any code outside the audit locale names falls back to "en".
		return isAValidLanguage(locale) ? locale : "en";
	}

	private boolean isAValidLanguage(String locale) {
		return AuditUiBundle.getAuditLocaleNames().contains(locale);
	}

	/**
	 * Null for empty input; empty names are dropped and the rest converted by forMatching;
	 * Stream.toList returns an unmodifiable list.
	 */
	protected List<String> sanitizeDeviceName(List<String> names) {
		if (CollectionUtil.isEmpty(names)) {
			return null;
		} else {
			return names.stream()
				.filter(name -> !StringUtil.isEmpty(name))
				.map(DeviceStatusFilter::forMatching)
				.toList();
		}
	}

	/**
	 * Null for an empty ID; an unknown ID is a 400 naming it.
	 */
	protected DockControllerController sanitizeDockController(String dcDid) {
		if (StringUtil.isEmpty(dcDid)) {
			return null;
		}
		DockControllerController dcc = getLogic().dockControllerLogic().findDockController(dcDid);
		if (dcc == null) {
			throw badRequest("No such dock controller " + dcDid);
		}
		return dcc;
	}

	/**
	 * Trims each entry and drops those trimToNull maps to null; empty input gives null, while
	 * sanitizeDeviceGroups gives an empty list.
	 */
	protected List<String> sanitizeLocation(List<String> locations) {
		return locations != null && !locations.isEmpty()
			? locations.stream()
				.map(StringUtil::trimToNull)
				.filter(Objects::nonNull)
				.toList()
			: null;
	}

	/**
	 * Same trimming as sanitizeLocation, but empty input gives List.of() and a non-empty input is
	 * collected with Collectors.toList.
	 */
	protected List<String> sanitizeDeviceGroups(List<String> deviceGroups) {
		return deviceGroups != null && !deviceGroups.isEmpty()
			? deviceGroups.stream()
				.map(StringUtil::trimToNull)
				.filter(Objects::nonNull)
				.collect(Collectors.toList())
			: List.of();
	}

	/**
	 * Empty input becomes null; a non-empty list is returned as the same instance.
	 */
	protected Collection<DeviceStatus.SimpleWebStatus> sanitizeStatuses(List<DeviceStatus.SimpleWebStatus> statuses) {
		return statuses != null && !statuses.isEmpty()
			? statuses
			: null;
	}
}
