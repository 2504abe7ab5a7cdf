/*
 * Serves temporary access links. A GET resolves the path to a TemporaryAccessUrl, looking first in
 * the streaming logic's temporary store and then in the database. It then sorts the link into
 * expired, password-protected or valid. Each valid branch audits the access and grants the visit
 * narrow SpecificActionPermissions. It then either forwards straight to an API endpoint or
 * forwards to the client application with a redirect path stored on the visit. POST handles only
 * 30-character login-by-email paths, and all database work in one request shares a single
 * PssHibernateThreadContext that is committed after the handler returns.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.FunctionUtil;
import com.albenex.pss.manager.webserver.AutoLoginUtil;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.PssWebServlet;
import com.albenex.pss.manager.webserver.auth.LoginEmailSession;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles anonymous access through temporary access links, for example:
 * <ol>
 *     <li>A link to update a password or to register a user</li>
 *     <li>A link to a specific incident or export</li>
 *     <li>A link to a live view or live location of a device</li>
 *     <li>A login-by-email link</li>
 * </ol>
 */
public class PssWebAnonymousAccessServlet extends PssHttpServlet {

    /**
     * Per-instance logger, marked transient so it is left out of serialization; in the shown code
     * it only reports a self-service link whose email matches no profile.
     */
    private final transient Log LOG = Log.makeLog();

    private static final long serialVersionUID = 1L;
    /**
     * Prefix for client-side routes; handlers append their target, and doClientRedirect stores the
     * result on the visit rather than sending it as an HTTP redirect.
     */
    private static final String ANON_ROOT = "/app/anon/";
    /**
     * Static page served for 30-character paths on GET; it is sent with the extra headers set by
     * showLoginByEmailLandingPage.
     */
    private static final String LOGIN_BY_EMAIL_LANDING_PAGE = "/app-static/uncached/access.html";

    public static final String ROOT = "/access/";

    enum RequestType {
        REGISTER,
        PASSWORD_RESET
    }

    public PssWebAnonymousAccessServlet() {
        super(WebServerConfig.AddressFunction.WEB);
    }

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String anonAccessPath = getAnonAccessPathUrl(req);

        // A path of exactly 30 characters is treated as a login-by-email link. GET never looks it
        // up or checks it; it only serves the landing page, and verification happens in doPost.
        if(anonAccessPath != null && anonAccessPath.length() == 30) {
            showLoginByEmailLandingPage(req, resp);
            return;
        }

	    if(anonAccessPath != null) {
            // The commit below is reached only if no handler threw; try-with-resources closes the
            // context either way.
            try(PssHibernateThreadContext ctxt = getLogic().getContext()) {
                boolean isLoginLink = anonAccessPath.length() == 30;
                // First try to look up the access link in the Temp store
                TemporaryAccessUrl accessUrl = getLogic().streamingLogic().getTemporaryAccessUrlForPath(anonAccessPath);
                if(accessUrl == null) {
                    // Otherwise look it up in the database
                    accessUrl = ctxt.db.temporaryAccessUrls.findByPath(anonAccessPath);
                }
                // A path that matches nothing in either store is answered exactly like an expired
                // link, not with a 404.
                if(accessUrl == null) {
                    handleInvalidAccess(resp, isLoginLink);
                } else {
                    // Links with no recipient user get an audit user found or created from the
                    // recipient email. An existing recipient is re-fetched through this request's
                    // context before it is passed on.
                    AuditUser user = accessUrl.getRecipientUser();
                    if(user == null) {
                        user = ctxt.db.auditUsers.findOrCreateForEmail(accessUrl.getRecipientEmail());
                    } else {
                        user = ctxt.db.auditUsers.get(user);
                    }

                    // Expiry and a defunct target are checked before password protection, so an
                    // expired protected link never asks for a token.
                    if(accessUrl.isExpired() || FunctionUtil.isTargetDefunct(accessUrl)) {
                        handleExpiredAccess(req, resp, user, accessUrl);
                    } else if(accessUrl.isPasswordProtected()) {
                        handlePasswordProtectedAccess(req, resp, user, accessUrl, anonAccessPath);
                    } else {
                        handleValidAccess(req, resp, user, accessUrl);
                    }
                }
                ctxt.commit();
            }
        } else {
	        // No path info at all, or a path longer than 32 characters, ends in 404 rather than an
	        // expired-link redirect.
	        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	    }
	}

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Set before any branching, so the 404, the invalid-link redirect and the login response
        // all carry no-store and no-referrer.
        setLoginByEmailResponseHeaders(resp);

        String path = getAnonAccessPathUrl(req);
        // POST looks only in the database, not the temporary store. It also requires the
        // LOGIN_BY_EMAIL type and a linked user; any other link gets the login expired-link page.
        if (path != null && path.length() == 30) {
            try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
                TemporaryAccessUrl accessUrl = ctxt.db.temporaryAccessUrls.findByPath(path);
                if (accessUrl != null && accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL && accessUrl.getUser() != null) {
                    handleLoginByEmailAccess(req, resp, ctxt, accessUrl);
                } else {
                    handleInvalidAccess(resp, true);
                }
                ctxt.commit();
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
	}

    /**
     * Extracts the access path from the request path info, without the leading slash.
     *
     * @param req
     * @return the access path, or null if there is none or it is longer than 32 characters
     */
    private String getAnonAccessPathUrl(HttpServletRequest req) {
        String path = req.getPathInfo();
        // Example: path info "/abc" yields "abc", while path info "/" yields an empty string,
        // which is not null and so still goes to the lookup in doGet.
        if(path == null || path.length() < 1) {
            return null;
        } else {
            String accessUrl = path.substring(1);
            // The limit counts characters after the slash, so a 33-character token returns null
            // and the callers answer 404.
            if(accessUrl.length() > 32) {
                return null;
            }
            return accessUrl;
        }
    }

    /**
     * Redirects to the generic expired-link page, or to the login one for login links.
     *
     * @param resp
     * @param isLoginLink
     */
    private void handleInvalidAccess(HttpServletResponse resp, boolean isLoginLink) throws IOException {
        // The flag only chooses which public expired-link page the browser is sent to; nothing is
        // audited here.
        if (!isLoginLink) {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), "link-expired"));
        } else {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), "login/link-expired"));
        }
    }

    /**
     * Audits failed export downloads and redirects to the matching expired-link page.
     *
     * @param req
     * @param resp
     * @param anonUser
     * @param accessUrl
     */
    private void handleExpiredAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser,
                                     final TemporaryAccessUrl accessUrl) throws IOException {

        // Only links to an export record a failed-download audit entry; other expired targets are
        // just redirected.
        ExportJob exportJob = accessUrl.getExportJob();
        if(exportJob != null) {
            AuditSession session = AuditSession.from(anonUser, req);
            AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withAffectedExportJob(exportJob);
            logEvent(req, anonUser, AuditTemplateType.EXPORT_ANON_ACCESS_DOWNLOAD_FAILED, auditEntryBuilder);
        }

        // Unlike handleInvalidAccess, the page is chosen from the link's type rather than from a
        // caller-supplied flag.
        if (accessUrl.getType() != TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL) {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), "link-expired"));
        } else {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), "login/link-expired"));
        }
    }

    /**
     * If an access URL requires an auth token, grants access only when the presented token matches the stored one;
     * otherwise redirects to the protected-link page.
     *
     * @param req
     * @param resp
     * @param anonUser
     * @param accessUrl
     * @param anonAccessPath
     */
    private void handlePasswordProtectedAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser, TemporaryAccessUrl accessUrl, String anonAccessPath) throws ServletException, IOException {
        // Example: path "abc" gives "link-protected?link=abc", so the protected-link page can tell
        // which link to retry.
        String redirectPath = "link-protected?link="+anonAccessPath;

        String queryAuthToken = req.getParameter("authToken");
        // A request without an authToken parameter is sent to the protected-link page without
        // consulting the store.
        if (queryAuthToken == null) {
            resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), redirectPath));
        } else {
            // The expected token comes from the ephemeral access URL store, not from the
            // TemporaryAccessUrl itself.
            String authToken = getLogic().ephemeralAccessUrlStore().getAuthToken(accessUrl);

            if (StringUtil.areEqual(authToken, queryAuthToken)) {
                handleValidAccess(req, resp, anonUser, accessUrl);
            } else {
                // A wrong token adds the tokenExpired flag, e.g.
                // "link-protected?link=abc&tokenExpired", so the page can tell a rejected token
                // from a first visit.
                redirectPath = redirectPath+"&tokenExpired";
                resp.sendRedirect(PssWebServlet.makePublicLink(getLogic(), redirectPath));
            }
        }
    }

    /**
     * Dispatches a non-expired access URL according to its target and type.
     *
     * @param req
     * @param resp
     * @param user
     * @param accessUrl
     */
    private void handleValidAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser user, TemporaryAccessUrl accessUrl) throws ServletException, IOException {
        // The checks run in a fixed order: export, incident, live-view device, linked user, then
        // CREATE_USER. A link carrying more than one target is handled by the first match only.
        if(accessUrl.getExportJob() != null) {
            handleExportJobAccess(req, resp, user, accessUrl.getExportJob());
        } else if(accessUrl.getIncident() != null) {
            handleIncidentAccess(req, resp, user, accessUrl.getIncident(), accessUrl);
        } else if(accessUrl.getLiveViewDevice() != null) {
            if (accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.LIVE_VIEW) {
                handleLiveViewAccess(req, resp, user, accessUrl.getLiveViewDevice());
            } else if (accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.LOCATION_LIVE_VIEW) {
                handleLiveLocationAccess(req, resp, user, accessUrl.getLiveViewDevice());
            }
        } else if(accessUrl.getUser() != null) {
            // For a link with a linked user, every type except LOGIN_BY_EMAIL is handled as a
            // password reset.
            if(accessUrl.getType() != TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL) {
                handlePasswordResetAccess(req, resp, user, accessUrl.getUser(), accessUrl);
            } else if (accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL) {
                // A LOGIN_BY_EMAIL link that reaches here, for example one whose path is not 30
                // characters long, gets the landing page; it is never logged in from GET.
                showLoginByEmailLandingPage(req, resp);
            }
        }  else if(accessUrl.getType() == TemporaryAccessUrl.AccessUrlType.CREATE_USER) {
            handleCreateUserAccess(req, resp, user, accessUrl);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Audits the shared download, grants DOWNLOAD on this export only, then forwards on the server
     * so the file is returned on this same response.
     */
    private void handleExportJobAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser, ExportJob exportJob) throws ServletException, IOException {
        AuditSession session = AuditSession.from(anonUser, req);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withAffectedExportJob(exportJob);
        logEvent(req, anonUser, AuditTemplateType.EXPORT_ANON_ACCESS_VIA_SHARED_URL, auditEntryBuilder, exportJob.getSignature());

        // This must run before the forward so that the download endpoint reached through it finds
        // the permission on the visit.
        setupVisit(req, anonUser,
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.EXPORT,
                        exportJob.getId(),
                        SpecificActionPermission.ActionType.DOWNLOAD));

        Dispatcher.forward(req, resp, "/api/exports/"+exportJob.getId()+"/download");
    }

    private void handleIncidentAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser, Incident incident, TemporaryAccessUrl accessUrl) throws IOException, ServletException {

        AuditSession session = AuditSession.from(anonUser, req);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withAffectedIncident(incident);
        // Custom links are audited under a separate template; both take the incident signature as
        // their argument.
        if (accessUrl.isCustom()) {
            logEvent(req, anonUser, AuditTemplateType.INCIDENT_ANON_ACCESS_CUSTOM, auditEntryBuilder, incident.getSignature());
        } else {
            logEvent(req, anonUser, AuditTemplateType.INCIDENT_ANON_ACCESS, auditEntryBuilder, incident.getSignature());
        }
        // Grants VIEW on the incident and VIEW on the access URL itself, so the client route can
        // load both.
        PssVisit visit = setupVisit(req, anonUser,
            new SpecificActionPermission(
                SpecificActionPermission.ObjectType.INCIDENT,
                incident.getId(),
                SpecificActionPermission.ActionType.VIEW),
            new SpecificActionPermission(
                SpecificActionPermission.ObjectType.ACCESS_URL,
                accessUrl.getId(),
                SpecificActionPermission.ActionType.VIEW));

        // The incident's custom-field visibility is widened by granting each permission group's
        // view action for this incident alone.
        CustomField.CustomFieldGroupPermissionSet permissionSet;
        if(accessUrl.getShowAllFields()) {
            // This will assign permissions to give us access to view all fields
            permissionSet = new CustomField.CustomFieldGroupPermissionSet(-1);
        } else {
            // Without showAllFields, the groups come from the system settings'
            // CustomFieldGroupPermissionSet.
            permissionSet = getLogic().getSettings().get().getCustomFieldGroupPermissionSet();
        }
        for(CustomField.FieldPermGroup permissionGroup : permissionSet.getPermGroups()) {
            visit.grantSpecificPermission(new SpecificActionPermission(
                    SpecificActionPermission.ObjectType.INCIDENT,
                    incident.getId(),
                    permissionGroup.viewAction
            ));
        }

        // Example: incident 12 reached through access URL 7 stores the route
        // "/app/anon/incidents/12/7".
        doClientRedirect(req, resp, visit, ANON_ROOT+"incidents/"+incident.getId()+"/"+accessUrl.getId());
    }

    /**
     * Audits with the device's audit location, grants VISIBLE and LIVE_VIEW on the device, then
     * opens the client's live-view route.
     */
    private void handleLiveViewAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser,
                                      Device device) throws ServletException, IOException {

        AuditSession session = AuditSession.from(anonUser, req);
        AuditLocation location = getLogic().deviceLogic().getAuditLocation(device);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withSafeAffectedDevice(device).withLocation(location);
        logEvent(req, anonUser, AuditTemplateType.LIVE_VIEW_ANON_ACCESS, auditEntryBuilder, device.getDisplayId());

        PssVisit visit = setupVisit(req, anonUser,
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.DEVICE,
                        device.getId(),
                        SpecificActionPermission.ActionType.VISIBLE),
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.DEVICE,
                        device.getId(),
                        SpecificActionPermission.ActionType.LIVE_VIEW));

        // The device's long id is URL-encoded so it stays a single path segment in the stored
        // route.
        doClientRedirect(req, resp, visit, ANON_ROOT + "devices/" + StringUtil.urlEncode(device.getLongId()) + "/liveView");
    }

    /**
     * Grants the same two device permissions as live view, but forwards directly to the
     * live-location API instead of the client application.
     */
    private void handleLiveLocationAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser,
                                          Device device) throws ServletException, IOException {

        AuditSession session = AuditSession.from(anonUser, req);
        AuditLocation location = getLogic().deviceLogic().getAuditLocation(device);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session).withSafeAffectedDevice(device).withLocation(location);
        logEvent(req, anonUser, AuditTemplateType.LIVE_LOCATION_ANON_ACCESS, auditEntryBuilder, device.getDisplayId());

        setupVisit(req, anonUser,
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.DEVICE,
                        device.getId(),
                        SpecificActionPermission.ActionType.VISIBLE),
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.DEVICE,
                        device.getId(),
                        SpecificActionPermission.ActionType.LIVE_VIEW));

        // Example: the resulting path is "/api/devices/d/<encoded long id>/liveLocation".
        Dispatcher.forward(req, resp, "/api/devices" + "/d" + "/" + StringUtil.urlEncode(device.getLongId()) + "/liveLocation");
    }

    private void handleCreateUserAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser, TemporaryAccessUrl accessUrl) throws ServletException, IOException {
        // When no self-service profile matches the link, the request gets a 404 before any audit
        // entry or visit is created.
        SelfServiceProfile profile = getLogic().selfServiceLogic().getSelfServiceProfile(accessUrl);
        if (profile == null) {
            LOG.info("Self service email address (%s) does not match any profiles.", accessUrl.getRecipientEmail());
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        AuditSession session = AuditSession.from(anonUser, req);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session);
        logEvent(req, anonUser, AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION, auditEntryBuilder, accessUrl.getRecipientEmail());

        // CREATE_USER is granted on the matched profile, not on the link, together with VIEW on
        // the access URL.
        PssVisit visit = setupVisit(req, anonUser,
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.SELF_SERVICE_PROFILE,
                        profile.getId(),
                        SpecificActionPermission.ActionType.CREATE_USER),
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.ACCESS_URL,
                        accessUrl.getId(),
                        SpecificActionPermission.ActionType.VIEW));

        // The route carries both ids, e.g. access URL 7 and profile 3 give
        // "/app/anon/complete-create-account/7/3".
        doClientRedirect(req, resp, visit, ANON_ROOT+"complete-create-account/"+accessUrl.getId()+"/"+profile.getId());
    }

    /**
     * The audit argument is the username of the link's user. Both permissions granted are on the
     * access URL, so the client reaches the password form only through this link's id.
     */
    private void handlePasswordResetAccess(HttpServletRequest req, HttpServletResponse resp, AuditUser anonUser, PssUserOrGroup pssUser, TemporaryAccessUrl accessUrl) throws ServletException, IOException {
        AuditSession session = AuditSession.from(anonUser, req);
        AuditEntryBuilder auditEntryBuilder = AuditEntryBuilder.create(session);
        logEvent(req, anonUser, AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS, auditEntryBuilder, accessUrl.getUser().getUsername());

        PssVisit visit = setupVisit(req, anonUser,
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.ACCESS_URL,
                        accessUrl.getId(),
                        SpecificActionPermission.ActionType.PASSWORD_RESET),
                new SpecificActionPermission(
                        SpecificActionPermission.ObjectType.ACCESS_URL,
                        accessUrl.getId(),
                        SpecificActionPermission.ActionType.VIEW)
        );

        doClientRedirect(req, resp, visit, ANON_ROOT+"password-update/"+accessUrl.getId());
    }

    private void showLoginByEmailLandingPage(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setLoginByEmailResponseHeaders(resp);
        // The policy limits scripts, styles, fonts, form targets and framing to the same origin
        // and disallows a base element. X-Frame-Options repeats the no-framing rule for browsers
        // that ignore frame-ancestors.
        resp.setHeader("Content-Security-Policy", "default-src 'self'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'; style-src 'self'; font-src 'self'");
        resp.setHeader("X-Frame-Options", "DENY");
        Dispatcher.forward(req, resp, LOGIN_BY_EMAIL_LANDING_PAGE);
    }

    private void setLoginByEmailResponseHeaders(HttpServletResponse resp) {
        // no-store keeps responses that embed the link out of caches, and no-referrer stops the
        // link path leaking in Referer headers.
        resp.setHeader("Cache-Control", "no-store");
        resp.setHeader("Referrer-Policy", "no-referrer");
    }
    private void handleLoginByEmailAccess(HttpServletRequest req, HttpServletResponse resp, PssHibernateThreadContext ctxt, TemporaryAccessUrl accessUrl) throws ServletException, IOException {

        // The path is re-derived from the request and checked against the link by
        // LoginEmailSession; any failure goes to the login expired-link page.
        if (!LoginEmailSession.verifyLink(req, accessUrl, getAnonAccessPathUrl(req))) {
            handleInvalidAccess(resp, true);
            return;
        }
        // The audit user comes from the recipient email. A fresh public-access visit is always
        // created here, even when the browser already has a logged-in visit.
        AuditUser user = ctxt.db.auditUsers.findOrCreateForEmail(accessUrl.getRecipientEmail());
        PssVisit visit = AutoLoginUtil.setupVisitForPublicAccess(req, user);
        // The link's text is URL-encoded into the final segment, e.g.
        // "/app/anon/complete-login/7/<encoded text>".
        doClientRedirect(req,
                resp,
                visit,
                ANON_ROOT + "complete-login/" + accessUrl.getId() + "/" + StringUtil.urlEncode(accessUrl.getText()));
    }

    /**
     * An existing logged-in visit is reused and gains the extra permissions on top of its own;
     * otherwise a public-access visit is created for the audit user. Permissions are added, never
     * replaced.
     */
    private PssVisit setupVisit(HttpServletRequest req, AuditUser user, SpecificActionPermission... permissions) {
        PssVisit visit = PssVisit.get(req, true, false);
        if(visit == null || !visit.allowLoggedInAccess()) {
            // No logged-in visit: set up a public-access visit for this user
            visit = AutoLoginUtil.setupVisitForPublicAccess(req, user);
        }
        for(SpecificActionPermission perm : permissions) {
            visit.grantSpecificPermission(perm);
        }
        return visit;
    }

    private void doClientRedirect(HttpServletRequest req, HttpServletResponse resp, PssVisit visit, String path) throws ServletException, IOException {
        // The visit remembers where the client application should go once loaded
        visit.setAnonymousAccessRedirectPath(getLogic().getWebServerController().getRedirectUri(path));
        // Forward to the application so that the browser keeps the same URL
        Dispatcher.forward(req, resp, "/app-static/uncached/index.html");
    }

    /**
     * The args are copied into a mutable list because a logged-in visit appends the anonymous user
     * as a further template argument.
     */
    private void logEvent(HttpServletRequest req, AuditUser anonUser, AuditTemplateType templateType, AuditEntryBuilder auditEntryBuilder, Object... args) {
        List<Object> argsList = new ArrayList<>(Arrays.asList(args));
        // Handlers call this before setupVisit, so the check sees the visit state from before this
        // link was followed.
        PssVisit visit = PssVisit.get(req, false, false);
        if (visit != null && visit.allowLoggedInAccess()) {
            // Example: a logged-in user opening an incident link turns INCIDENT_ANON_ACCESS with
            // [signature] into INCIDENT_ANON_ACCESS_USING_URL_FOR with [signature, anonUser]. The
            // entry also records both the affected anonymous user and the logged-in user.
            switch (templateType) {
                case EXPORT_ANON_ACCESS_DOWNLOAD_FAILED:
                    templateType = AuditTemplateType.EXPORT_ANON_ACCESS_DOWNLOAD_FAILED_USING_URL_FOR;
                    break;
                case EXPORT_ANON_ACCESS_VIA_SHARED_URL:
                    templateType = AuditTemplateType.EXPORT_ANON_ACCESS_VIA_SHARED_URL_USING_URL_FOR;
                    break;
                case INCIDENT_ANON_ACCESS_CUSTOM:
                    templateType = AuditTemplateType.INCIDENT_ANON_ACCESS_CUSTOM_USING_URL_FOR;
                    break;
                case INCIDENT_ANON_ACCESS:
                    templateType = AuditTemplateType.INCIDENT_ANON_ACCESS_USING_URL_FOR;
                    break;
                case LIVE_LOCATION_ANON_ACCESS:
                    templateType = AuditTemplateType.LIVE_LOCATION_ANON_ACCESS_USING_URL_FOR;
                    break;
                case LIVE_VIEW_ANON_ACCESS:
                    templateType = AuditTemplateType.LIVE_VIEW_ANON_ACCESS_USING_URL_FOR;
                    break;
                case SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION:
                    templateType = AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS_USER_REGISTRATION_USING_URL_FOR;
                    break;
                case SELF_SERVICE_PASSWORD_RESET_ACCESS:
                    templateType = AuditTemplateType.SELF_SERVICE_PASSWORD_RESET_ACCESS_USING_URL_FOR;
                    break;
                default:
                    // Any template without a case here makes a logged-in user's request fail
                    // before the audit entry is written. A new handler that calls logEvent must
                    // add its mapping.
                    throw new IllegalStateException("Could not create log event for specific URL, create new AuditTemplateType");
            }
            argsList.add(anonUser);
            auditEntryBuilder = auditEntryBuilder.withAffectedUserOrGroup(anonUser).withUser(visit.getAuditEntryUser());
        }
        // Reached for both anonymous and logged-in visits; only the template and arguments differ
        // between them.
        getLogic().auditLogic().logAudit(auditEntryBuilder, templateType, argsList.toArray());
    }

}
