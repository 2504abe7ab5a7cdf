/*
 * Holds the login state of one web session or single request: who is acting (a logged-in user, an
 * API key or a CVM site API key), the permission subject derived from that, the CSRF token,
 * activity time, login-mode flags, the elevation timer and the client locale. The static get
 * methods read the "VISIT" attribute from an HttpSession, the request or a Jetty Session and
 * return null for a missing or foreign object. The request-based variants also hide visits whose
 * required listen-address function the port does not serve. The validating variant then applies
 * the idle timeout and the CSRF check. hasPermission resolves the subject (the explicit subject
 * first, else the logged-in user's) and refuses while any special login flag is set.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.OAuth2UserToken;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.webserver.api.dto.StickyLoginStatusAdto;
import com.albenex.pss.rug.auth.Visit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Session;

/**
 * Each Visit to a servlet is stored in the user's session, and gives information about this visit/session
 */
public class PssVisit extends Visit implements UserPermissionProvider {

    /**
     * Bit flags combined in specialLoginMode, e.g. MUST_SETUP_TFA | MUST_ELEVATE = 0x11; any
     * nonzero mode makes hasPermission return false until each flag is removed.
     */
    public static final int MUST_SETUP_TFA = 0x01;           // Need to present a second factor to login
    public static final int MUST_COMPLETE_INITIAL_SETUP = 0x02;           // Need to perform additional initial setup tasks
    public static final int MUST_USE_LOCAL_ADDRESS = 0x04;
    public static final int MUST_PAIR_WITH_CCVAULT = 0x08;
    public static final int MUST_ELEVATE = 0x10;
    public static final int NOT_PRIMARY_SERVER = 0x20;

    public static final int MUST_LOGIN_BY_EMAIL = 0x40;

    private static final long serialVersionUID = -7307313844961294879L;

    private static final Log LOG = Log.makeLog();

    public static final String CSRF_TOKEN_COOKIE = "csrfToken";
    public static final String CSRF_TOKEN_HEADER = "X-Pss-Csrf-Token";

    /**
     * Transient fields are skipped by Java serialization, so they are not carried when the session
     * object is serialized.
     */
    private final transient Logic logic;
    private transient PssLoggedInUser pssUser; // either null, or the pssUser corresponding to pssSubject
    private transient PssSubject subject;
    private ApiKey apiKey;
    /**
     * The listen-port function this visit must be reached through; it comes from the API key's
     * role, or is WEB when there is no API key.
     */
    private WebServerConfig.AddressFunction requiredAddressFunction;
    private final transient PssApiKeyCvmSite cvmApiKey;
    /**
     * Wall-clock milliseconds of the last known user activity; isIdle compares it with the idle
     * timeout.
     */
    private Long lastActiveTimestamp = null; // ms
    private final AuditUser auditEntryUser;
    private String csrfToken;
    private String origin;
    private String originHost;
    private boolean autoLogoutIfInactive;
    private boolean cvmPassthroughAuth;
    private String customUrlPrefix;
    /**
     * Created on the first grant; a non-empty set is what allowAnonymousAccess reports as
     * anonymous access.
     */
    private HashSet<SpecificActionPermission> specificActionPermissions;
    private transient UiBundle.Accessor uiBundle;
    private StickyLoginStatusAdto.AutoLoginMode autoLogin;
    /**
     * Bitmask of the MUST_* and NOT_PRIMARY_SERVER flags above; 0 means normal access.
     */
    private int specialLoginMode = 0;
    private boolean temporary;
    private String realmId;
    private OAuth2UserToken userToken;

    private Date elevationTimeout;
    /**
     * Pending task for the elevation timeout; at most one is kept, because setting a new task
     * cancels the old one.
     */
    private transient ScheduledFuture<?> elevationTimeoutTask;

    private final LoginType loginType;

    private String anonymousAccessRedirectPath; // where to redirect to after login if the user tried getting here while anonymous
    
    /**
     * Delegates with no CVM site API key.
     */
    public PssVisit(Logic logic, AuditUser user, PssLoggedInUser pssUser, ApiKey apiKey, PssSubject pssSubject, UiBundle.Accessor bundle, LoginType loginType) {
        this(logic, user, pssUser, apiKey, null, pssSubject, bundle, loginType);
    }
    
    /**
     * The subject is taken in priority order: the given subject, else one built from the API key,
     * else one built from the CVM key. If all three are null, subject stays null and getSubject
     * falls back to the logged-in user's subject. The activity time starts at construction, so a
     * new visit is not idle.
     */
    public PssVisit(Logic logic, AuditUser user, PssLoggedInUser pssUser, ApiKey apiKey, PssApiKeyCvmSite cvmApiKey, PssSubject pssSubject, UiBundle.Accessor bundle, LoginType loginType) {
        this.logic = logic;
        this.auditEntryUser = user;
        this.pssUser = pssUser;
        this.apiKey = apiKey;
        this.requiredAddressFunction = apiKey != null ? apiKey.getKeyRole().getRequiredFunction() : WebServerConfig.AddressFunction.WEB;
        this.cvmApiKey = cvmApiKey;
        if (pssSubject != null) {
            this.subject = pssSubject;
        } else if (apiKey != null) {
            this.subject = createApiKeySubject(apiKey);
        } else if (cvmApiKey != null) {
            this.subject = createCvmApiKeySubject(cvmApiKey);
        }
        this.lastActiveTimestamp = System.currentTimeMillis();
        this.uiBundle = bundle;
        this.autoLogin = StickyLoginStatusAdto.AutoLoginMode.NONE;
        this.loginType = loginType;
    }
    
    public void setAutoLogin(StickyLoginStatusAdto.AutoLoginMode autoLogin) {
        this.autoLogin = autoLogin;
    }
    
    public StickyLoginStatusAdto.AutoLoginMode getAutoLogin() {
        return autoLogin;
    }

    /**
     * Looks in the session first and then in the request attributes. With neither a session nor a
     * request, it ends in the "no visit" rejection. A visit found through a request is returned
     * only if this port's allowed functions admit it.
     */
    public static PssVisit get(HttpServletRequest request, HttpSession session, boolean verboseLogging) {
        Object visitObject = null;
        if (session == null) {
            if (request != null) {
                visitObject = request.getAttribute("VISIT");
                if (visitObject == null) {
                    if (verboseLogging) {
                        LOG.info("Rejected request: no session");
                    }
                    return null;
                }
            }
        } else {
            visitObject = session.getAttribute("VISIT");
            // a visit of this request alone (an API key login) also serves a caller that has a session
            if (visitObject == null && request != null) {
                visitObject = request.getAttribute("VISIT");
            }
        }
        if (visitObject == null) {
            if (verboseLogging) {
                LOG.info("Rejected request: no visit");
            }
            return null;
        }
        if (!(visitObject instanceof PssVisit)) {
            if (verboseLogging) {
                LOG.info("Rejected request: wrong visit class (%s)", visitObject.getClass());
            }
            return null;
        }
        PssVisit visit = (PssVisit) visitObject;
        if (request != null && !visit.isVisitVisibleOnListenAddress(PssWebUtil.getAllowedFunctions(request))) {
            return null;
        }
        return visit;
    }

    /**
     * Jetty session lookup; unlike the request variant it applies no listen-address filter.
     */
    public static PssVisit get(Session session, boolean verboseLogging) {
        if (session == null) {
            if (verboseLogging) {
                LOG.info("Rejected request: no session");
            }
            return null;
        }
        Object visitObject = session.getAttribute("VISIT");
        if (visitObject == null) {
            if (verboseLogging) {
                LOG.info("Rejected request: no visit");
            }
            return null;
        }
        if (!(visitObject instanceof PssVisit)) {
            if (verboseLogging) {
                LOG.info("Rejected request: wrong visit class (%s)", visitObject.getClass());
            }
            return null;
        }
        return (PssVisit) visitObject;
    }    
    
    /**
     * An exact function match admits the visit, and a plain WEB visit is also admitted on a
     * client-certificate port. A visit that requires any other function is rejected wherever that
     * function is not listed.
     */
    public boolean isVisitVisibleOnListenAddress(Collection<WebServerConfig.AddressFunction> allowedListenPortFunctions) {
        if (allowedListenPortFunctions.contains(requiredAddressFunction)) {
            return true;
        }
        if (requiredAddressFunction == WebServerConfig.AddressFunction.WEB && allowedListenPortFunctions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH)) {
            return true;
        }
        return false;
    }
    
    /**
     * checks for timeout and CSRF token and returns potentially-checked visit
     * @param validateVisit if false, don't check timeout and CSRF token
     * @param verboseLogging log at info level if this method returns null
     * @return null if visit is not valid
     */
    public static PssVisit get(HttpServletRequest request, boolean validateVisit, boolean verboseLogging) {
        // getSession(false) never creates a session, so a request without one can still succeed
        // only through a request-scoped visit.
        HttpSession session = request.getSession(false);
        PssVisit visit = get(request, session, verboseLogging);
        if (visit != null && validateVisit) {
            Long idleTimeout = getPssWebIdleTimeout(request);
            // An expired visit is removed from the session, so later requests in the same session
            // also get no visit.
            if (visit.hasTimedOut(idleTimeout)) {
                if (verboseLogging) {
                    LOG.info("Rejected request: idle timeout expired");
                }
                if (session != null) {
                    session.removeAttribute("VISIT");
                }
                return null;
            }
            // The CSRF check runs only when a token was set on the visit and the method is not
            // GET, HEAD or OPTIONS.
            String method = request.getMethod().toUpperCase();
            boolean result = false;
            if (visit.csrfToken != null && !method.equals("GET") && !method.equals("HEAD") && !method.equals("OPTIONS")) {
                String clientToken = request.getHeader(CSRF_TOKEN_HEADER);
                // The token may come from the X-Pss-Csrf-Token header or from a csrfToken request
                // parameter.
                result = visit.csrfToken.equals(clientToken) || visit.csrfToken.equals(request.getParameter("csrfToken"));
                if (!result) {
                    // A mismatch is still let through when the Referer starts with the server's
                    // /api/api-docs URL; otherwise the visit is rejected.
                    String referer = request.getHeader("Referer");
                    String apiDocsUrl = getLogic(request).getWebServerController().getServerUri("/api/api-docs");
                    if (referer == null || apiDocsUrl == null || !referer.startsWith(apiDocsUrl)) {
                        LOG.warn("client CSRF token doesn't match server");
                        return null;
                    }
                }
            }
        }
        return visit;
    }

    public boolean hasTimedOut() {
        return hasTimedOut(getIdleTimeout(logic));
    }
    
    /**
     * Only visits marked for auto-logout can time out, however long they have been idle.
     */
    public boolean hasTimedOut(Long idleTimeout) {
        return autoLogoutIfInactive && isIdle(idleTimeout);
    }

    /**
     * A null timeout never counts as idle and a missing timestamp always does. Example: with a
     * 1,800,000 ms timeout and last activity at T, the visit is idle from T + 1,800,001 ms.
     */
    public boolean isIdle(Long idleTimeout) {
        return idleTimeout != null && (lastActiveTimestamp == null ||  lastActiveTimestamp + idleTimeout < System.currentTimeMillis());
    }

    public PssVisit updateActiveTimestamp(long timeSinceUserActivity) {
        // Math.max keeps the timestamp from moving backwards. Example: stored 10,000, now 20,000,
        // activity 15,000 ms ago gives 5,000, so 10,000 is kept.
        this.lastActiveTimestamp = Math.max(lastActiveTimestamp, System.currentTimeMillis() - timeSinceUserActivity);
        return this;
    }
    
    public PssVisit setCsrfToken(String token) {
        this.csrfToken = token;
        return this;
    }
    
    public String getCsrfToken() {
        return csrfToken;
    }

    public void setAutoLogoutIfInactive(boolean autoLogoutIfInactive) {
        this.autoLogoutIfInactive = autoLogoutIfInactive;
    }
    
    public boolean allowAnonymousAccess() {
        return specificActionPermissions != null && !specificActionPermissions.isEmpty();
    }
    
    public boolean allowLoggedInAccess() {
        // True when an explicit subject exists (user login, API key or CVM key) or a logged-in
        // user is cached.
        return subject != null || pssUser != null;
    }
    
    @Override
    public boolean isCvmPassthroughAuth() {
        return cvmPassthroughAuth;
    }
    
    public void setCvmPassthroughAuth(boolean cvmPassthroughAuth) {
        this.cvmPassthroughAuth = cvmPassthroughAuth;
    }
    
    public boolean hasCustomUrlPrefix() {
        return customUrlPrefix != null;
    }
    
    public void setCustomUrlPrefix(String urlPrefix) {
        // Trims the prefix and drops one trailing slash. Example: " /portal/ " becomes "/portal",
        // while "" or "/" becomes null, so hasCustomUrlPrefix is false.
        if (urlPrefix != null) {
            urlPrefix = urlPrefix.trim();
            if (urlPrefix.equals("") || urlPrefix.equals("/")) {
                urlPrefix = null;
            } else if (urlPrefix.endsWith("/")) {
                urlPrefix = urlPrefix.substring(0, urlPrefix.length() - 1);               
            }
        }
        this.customUrlPrefix = urlPrefix;
    }
    
    public String getCustomUrlPrefix() {
        return customUrlPrefix;
    }

    public String getOrigin() {
        return origin;
    }
    
    public String getOriginHost() {
        return originHost;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
        // If parsing fails, origin is still stored but originHost keeps its previous value.
        try {
            URI uri = new URI(origin);
            this.originHost = uri.getHost();
        } catch (URISyntaxException e) {
            LOG.error(e, "Failed to parse origin from client: %s", origin);
        }
    }

    /**
     * Reset the visit and drop the cached logged-in user
     */
    @Override
    public void touch() {
        // After this, getSubject and allowLoggedInAccess depend on the explicit subject alone, and
        // getUsername and getName fall back to the audit user.
        super.touch();
        pssUser = null;
    }

    @Override
    public boolean hasPermission(PssPermission requiredPermission) {
        // Any pending login requirement flag denies every permission.
        if (specialLoginMode != 0) {
            return false;
        }
        // Visits using a custom URL prefix never get VDS site access.
        if (customUrlPrefix != null && requiredPermission == PssPermission.VDS_SITE_ACCESS) {
            return false;
        }
        PssSubject s = getSubject();
        if (s != null) {
            // Permissions disabled in PssPermissions fail before Logic is asked.
            return isPermissionPossible(requiredPermission) && logic.havePermission(s, requiredPermission);
        } else {
            return false;
        }
    }

    public boolean hasAnyPermission(PssPermission... permissions) {
        return Arrays.stream(permissions).anyMatch(this::hasPermission); // returns true on first true, or at the end
    }

    public boolean hasApiKey() {
        return apiKey != null || cvmApiKey != null;
    }

    public boolean hasApiKey(ApiKey apiKey) {
        // Only the regular API key is compared, ignoring case; a visit with just a CVM key never
        // matches.
        return hasApiKey() && this.apiKey != null && StringUtil.areEqualIgnoringCase(this.apiKey.getKey(), apiKey.getKey());
    }

    public PssApiKeyCvmSite getCvmApiKey() {
        if (apiKey != null) {
            // A regular API key is converted on every call and takes precedence over a stored CVM
            // key.
            return PssApiKeyCvmSite.convertToCvmSiteApiKey(logic, apiKey, auditEntryUser);
        }
        return cvmApiKey;
    }

    private boolean isPermissionPossible(PssPermission requiredPermission) {
        return !PssPermissions.isDisabled(requiredPermission);
    }

    public boolean isAdmin() {
        PssSubject subject = getSubject();
        if (subject != null && subject.isAdmin()) {
            return true;
        }
        return false;
    }

    /**
     * @return whether the current visit belongs to the user import tool
     */
    public boolean isUserImportTool() {
        ApiKeyRole apiKeyRole = getApiKeyRole();
        if (apiKeyRole != null) {
            return apiKeyRole.isUserImportTool();
        }
        return false;
    }

    public boolean isLoggedInWithApi() {
        return loginType == LoginType.API;
    }

    public boolean isLoggedInUserDisabled() {
        return pssUser != null && !pssUser.getPssUser().isEnabled();
    }

    private static PssSubject createApiKeySubject(ApiKey apiKey) {
        ApiKeyRole keyRole = apiKey.getKeyRole();
        // A key role other than USES_SYSTEM_ROLE supplies the permissions directly. Otherwise the
        // key's system role is used if it is available, and a key with neither gets the empty
        // subject.
        if (keyRole != null && keyRole != ApiKeyRole.USES_SYSTEM_ROLE) {
            return PssSubject.fromApiKeyPermissions(keyRole.getPermissions(), keyRole.isAdmin());
        }
        PssRole role = apiKey.getRole();
        if (role != null && role.isAvailable()) {
            return PssSubject.fromRoles(CollectionUtil.singletonListOrEmpty(role));
        }
        return PssSubject.EMPTY;
    }
    private static PssSubject createCvmApiKeySubject(PssApiKeyCvmSite apiKey) {
        EnumSet<PssPermission> permissions = EnumSet.noneOf(PssPermission.class);
        if (apiKey.idPermissions != null) {
            // Permissions are stored as database ordinals; ordinals with no matching PssPermission
            // are skipped.
            for (int permid : apiKey.idPermissions) {
                PssPermission perm = PssPermission.fromDbOrdinal(permid);
                if (perm != null) {
                    permissions.add(perm);
                }
            }
        }
        return PssSubject.fromApiKeyPermissions(permissions, apiKey.isAdmin);
    }
    
    public void grantSpecificPermission(SpecificActionPermission perm) {
        if (specificActionPermissions == null) {
            specificActionPermissions = new HashSet<>();
        }
        specificActionPermissions.add(perm);
    }

    @Override
    public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id, SpecificActionPermission.ActionType action) {
        if (specificActionPermissions == null) {
            return false;
        }
        // The lookup builds a fresh SpecificActionPermission, so it relies on that class's equals
        // and hashCode.
        return specificActionPermissions.contains(new SpecificActionPermission(objectType, id, action));
    }

    public void configurationChanged(ConfigChangeInfo changes) {
        // An equal updated key replaces the stored one, so later role, audit and tier checks see
        // the new settings; the cached user then applies the same change.
        if (this.apiKey != null && changes.apiKeyUpdated && this.apiKey.equals(changes.updatedApiKey)) {
            this.apiKey = changes.updatedApiKey;
        }
        if (pssUser != null) {
            pssUser.configChange(changes);
        }
    }

    @Override
    public PssLoggedInUser getLoggedInUser() {
        return pssUser;
    }
    
    /**
     * @return the PssUserOrGroup for the user represented by the current visit. This is either the logged in user
     * (if there is one), or null for anonymous users and such
     */
    public PssUserOrGroup getActualPssUser() {
        return pssUser == null ? null : pssUser.getPssUser();
    }

    /**
     * @return the audit user's PssUserOrGroup, or null if there is no audit user
     */
    public PssUserOrGroup getDefaultObjectOwner() {
        return auditEntryUser == null ? null : auditEntryUser.getPssUser();
    }

    public boolean hasPssUser() {
        return pssUser != null;
    }

    public boolean hasSupervisees() {
        return pssUser != null && pssUser.hasSupervisees();
    }

    public PssSubject getSubject() {
        // The explicit subject wins over the logged-in user's subject.
        return subject != null ? subject : (pssUser != null ? pssUser.getSubject() : null);
    }

    public AuditUser getAuditEntryUser() {
        return auditEntryUser;
    }

    /**
     * @return username of the logged in user, otherwise the audit user's text form
     */
    public String getUsername() {
        return pssUser != null ? pssUser.getUsername() : auditEntryUser.toString();
    }

    public String getName() {
        return pssUser != null ? pssUser.getDisplayName() : auditEntryUser.toString();
    }

    public ApiKeyRole getApiKeyRole() {
        // Null for CVM-only key visits, since they have no regular API key.
        return (hasApiKey() && apiKey != null ? apiKey.getKeyRole() : null);
    }

    /**
     * @return client bundle (locale)
     */
    public UiBundle.Accessor getClientBundle() {
        return uiBundle;
    }

    public String getLocale() {
        return uiBundle.getLocale().toString();
    }

    public void setLocale(String localeName) {
        uiBundle = UiBundle.getAccessor(localeName);
    }
    
    private static Long getPssWebIdleTimeout(HttpServletRequest req) {
        return getIdleTimeout(getLogic(req));
    }

    public static Long getIdleTimeout(Logic logic) {
        // The configured session timeout is in minutes; e.g. 15 gives 900,000 ms.
        return 60000L * (long) logic.getSettings().getSessionTimeout();
    }
    
    private static Logic getLogic(HttpServletRequest req) {
        // The shared Logic instance is published as a servlet context attribute.
        return (Logic) req.getServletContext().getAttribute("PssResource-Logic");
    }
    
    public boolean isForAutoLoginUser(PssUserOrGroup autoLoginUser) {
        // A visit in auto-login mode NONE never matches, whoever the user is.
        return autoLogin != StickyLoginStatusAdto.AutoLoginMode.NONE && ObjectUtil.areEqual(autoLoginUser, getActualPssUser());
    }
    
    public int getSpecialLoginMode() {
        return specialLoginMode;
    }
    
    public void setSpecialLoginMode(int specialLoginMode) {
        this.specialLoginMode = specialLoginMode;
    }
    
    public void removeSpecialLoginMode(int flag) {
        // Clears only the given bits; e.g. 0x11 with MUST_ELEVATE (0x10) removed becomes 0x01.
        specialLoginMode &= ~flag;    
    }
    
    public void addSpecialLoginMode(int flag) {
        specialLoginMode |= flag;    
    }
    
    public boolean isTemporary() {
        return temporary;
    }
    
    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public Date getElevationTimeout() {
        return elevationTimeout;
    }

    public void setElevationTimeout(Date elevationTimeout) {
        this.elevationTimeout = elevationTimeout;
    }

    public void setElevationTimeoutTask(ScheduledFuture<?> elevationTimeoutTask) {
        // Cancelling first ensures an earlier timer cannot fire after it has been replaced.
        cancelElevationTimeoutTask();
        this.elevationTimeoutTask = elevationTimeoutTask;
    }

    public void cancelElevationTimeoutTask() {
        if (elevationTimeoutTask != null) {
            elevationTimeoutTask.cancel(true); // true: interrupt if running
            elevationTimeoutTask = null;
        }
    }

    public Long getElevationTimeoutSecondsRemaining() {
        if (elevationTimeoutTask == null) {
            return null;
        }
        // Null when no timer is pending; the delay reaches zero or below once the task is due.
        return elevationTimeoutTask.getDelay(TimeUnit.SECONDS);
    }

    public void setAnonymousAccessRedirectPath(String path) {
        this.anonymousAccessRedirectPath = path;
    }

    public String getAndClearAnonymousAccessRedirectPath() {
        // One-shot read, so the redirect after login happens only once.
        String path = anonymousAccessRedirectPath;
        this.anonymousAccessRedirectPath = null;
        return path;
    }

    public boolean requiresFullAuditing() {
        // Only a regular API key can require full auditing, and only when its audit flag is set.
        return apiKey != null && apiKey.getAudit();
    }

    @Override
    public int getLowestAssignableRoleTier() {
        // The tier comes from the logged-in user, else the API key's role (or the default tier
        // when the key has no role), else MAX_ASSIGNMENT_TIER.
        if (pssUser != null) {
            return pssUser.getLowestAssignableRoleTier();
        }
        if (apiKey != null) {
            PssRole role = apiKey.getRole();
            if (role != null) {
                return role.getRoleAssignmentTier();
            } else {
                return PssRole.DEFAULT_ASSIGNMENT_TIER;
            }
        }
        return PssRole.MAX_ASSIGNMENT_TIER;
    }

    public String getRealmId() {
        return realmId;
    }

    public void setRealmId(String realmId) {
        this.realmId = realmId;
    }

    public OAuth2UserToken getUserToken() {
        return userToken;
    }

    public void setUserToken(OAuth2UserToken userToken) {
        this.userToken = userToken;
    }
    
}
