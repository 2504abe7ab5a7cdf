package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.AutoLoginUtil;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.api.Dispatcher;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyAuthenticator;
import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Routes browser requests under this servlet to per-site proxies keyed by site ID, and receives
 * site results on "/result". One proxy is kept per site ID for the lifetime of the manager.
 */
public class VdsCvmProxyManager
{
    private static final String SETUP_PROXY_AUTH_QUERY_PARAM = "setupProxyAuth";
    private static final Log LOG = Log.makeLog();

    private AtomicInteger nextRequestId = new AtomicInteger();
    private Logic logic;
    private ConcurrentHashMap<Long, VdsCvmSiteProxy> sites = new ConcurrentHashMap<>();
    private MyServerListener listener = new MyServerListener();
    private AuthenticationListener authListener = new AuthenticationListener();

    public VdsCvmProxyManager(Logic logic)
    {
        this.logic = logic;

        // Both listeners stay registered until shutdown removes them.
        logic.addServerListener(listener);
        logic.addServerListener(authListener);
    }

    public void shutdown()
    {
        logic.removeServerListener(listener);
        logic.removeServerListener(authListener);
    }

    /**
     * Entry point of the HTTP proxy subsystem.
     *
     * @param request HTTP request
     * @param response HTTP response
     */
    public void handleServletRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        boolean isSessionless = false;

        String path = request.getPathInfo();

        // "/result" is the end point where sites deliver their results.
        if (StringUtil.areEqual("/result", path)) {
            // Results are accepted only on the CVM address. Checking before the WEB check keeps
            // "/result" off the web address.
            if (PssWebUtil.rejectRequestIfWrongFunction(request, response, WebServerConfig.AddressFunction.CVM)) {
                return;
            }

            handleSiteResult(request, response);
            return;
        }

        // All other paths are only served on the web address.
        if (PssWebUtil.rejectRequestIfWrongFunction(request, response, WebServerConfig.AddressFunction.WEB)) {
            return;
        }

        // A handled auto-login has already written the response.
        if (AutoLoginUtil.handleAutoLogin(logic, request, response)) {
            return;
        }

        PssVisit visit = PssVisit.get(request, true, false);

        if (visit == null) {
            // We are not logged in, so maybe an API key works?
            PssApiKeyAuthenticator authenticator = PssApiKeyAuthenticator.getAuthenticator(request.getServletContext(), request, false);
            if (authenticator != null) {
                // On success the callback stores a temporary visit in the request attribute, so
                // the second PssVisit.get can find it.
                WebServerController.LoginResult result = authenticator.authenticate(request, (l, au, apiKey, subject) -> {
                    UiBundle.Accessor uiBundle = PssResource.getUiBundle(l, request.getHeader("Accept-Language"));
                    PssVisit pssVisit = new PssVisit(l, au, null, apiKey, subject, uiBundle, LoginType.API);
                    pssVisit.setTemporary(true);
                    request.setAttribute("VISIT", pssVisit);
                }, null);
                if (!result.isSucceed()) {
                    // Copies the authenticator's challenge headers, such as WWW-Authenticate, into
                    // the 401 response.
                    result.getAuthenticationResponse().getHeaders().forEach((key, values) ->
                            values.forEach(v -> response.addHeader(key, v.toString())));
                    sendResponse(response, 401, "sending WWW-Authenticate header");
                    return;
                }
                visit = PssVisit.get(request, true, false);
                // An API-key visit is not backed by a session. That state is passed to the site
                // request.
                isSessionless = true;
            }
        }

        // Still not logged in.
        if (visit == null) {
            LOG.info("handleServletRequest %s %s - not logged in", request.getMethod(), request.getPathInfo());
            handleNotLoggedIn(request, response);
            return;
        }

        // Check permissions.
        if (!visit.hasPermission(PssPermission.VDS_SITE_ACCESS)) {
            LOG.info("handleServletRequest %s %s - no permission", request.getMethod(), request.getPathInfo());
            sendResponse(response, 403, "You do not have permission to access this site");
            return;
        }

        // The path starts with "/<siteId>". Searching from index 1 skips the leading slash. For
        // example, "/42/app/x" gives slashIndex 3 and siteId "42".
        if (path == null) {
            sendResponse(response, 404, "Missing site ID");
            return;
        }
        int slashIndex = path.indexOf('/', 1);

        if (slashIndex == -1) {
            slashIndex = path.length();
        }

        String siteIdString = path.substring(1, slashIndex);

        long siteId;
        try {
            // Parse the ID of the site from the URL.
            siteId = Long.parseLong(siteIdString);
        } catch (Exception e) {
            LOG.info("handleServletRequest %s %s - malformed site ID", request.getMethod(), request.getPathInfo());
            sendResponse(response, 404, "Malformed site ID " + siteIdString);
            return;
        }

        // If the JavaScript told us that the user was active, update our records.
        String activeTimeString = request.getParameter("activeTime");

        if (activeTimeString != null) {
            try {
                int timeSinceUserActivity = Integer.parseInt(activeTimeString);
                visit.updateActiveTimestamp(timeSinceUserActivity);
            } catch (NumberFormatException e) {
                // Ignore a malformed value; the user just isn't registered as active.
            }
        }

        // Get or create the proxy for the site.
        VdsCvmSiteProxy siteProxy = getSiteProxy(siteId, response);
        // getSiteProxy has already sent the 404 for an unknown site.
        if (siteProxy == null) {
            return;
        }
        // If told to, authenticate with the proxied site.
        String preAuthString = request.getParameter(SETUP_PROXY_AUTH_QUERY_PARAM);

        if (preAuthString != null) {
            // Authenticate; check for failure.
            if (siteProxy.setupAuthorizedSessionForSite(logic, request, AuditSession.from(visit.getAuditEntryUser(), request), visit)) {
                // Redirect to the URI without pre-authorization request parameter
                String redirectPath = logic.getWebServerController().getRedirectUri(HttpUtil.getRedirectUrlWithoutParameters(request, SETUP_PROXY_AUTH_QUERY_PARAM::equals));
                response.sendRedirect(redirectPath);
            } else {
                sendResponse(response, 500, "Unable to authorize with site " + siteProxy.getName());
            }
            return;
        }

        // Work out the path within the site to send the request to.
        String sitePath = path.substring(slashIndex);
        if (StringUtil.isEmpty(sitePath)) {
            sitePath = "/";
        }


        // Websocket requests can't be proxied.
        if (StringUtil.areEqual(request.getHeader("Upgrade"), "websocket")) {
            sendResponse(response, 500, "Websocket proxy not available");
            return;
        }

        // Only pass on the CVM api key if the visit has an api key.
        PssApiKeyCvmSite cvmApiKey = null;
        if (visit.hasApiKey()) {
            cvmApiKey = visit.getCvmApiKey();
        }

        VdsCvmSiteRequestData requestData = new VdsCvmSiteRequestData(
                visit,
                nextRequestId.incrementAndGet(),
                sitePath,
                cvmApiKey,
                isSessionless);

        // Send the request to the site.
        if (!siteProxy.handleClientRequest(request, response, requestData)) {
            LOG.info("handleServletRequest %s %s - site is offline", request.getMethod(), request.getPathInfo());
            sendResponse(response, 500, "Site " + siteProxy.getName() + " is offline");
            return;
        }
    }

    /**
     * Sets up an authorized session with the site's proxy.
     *
     * @param siteId ID of the vds site
     * @param request HTTP request
     * @param visit PSS visit for the current logged in user
     * @return false if the site is unknown or authorization failed
     */
    public boolean setupAuthorizedSessionForSite(long siteId, HttpServletRequest request, PssVisit visit)
    {
        // With a null response, an unknown site only returns false and no response is written.
        VdsCvmSiteProxy siteProxy = getSiteProxy(siteId, null);
        if (siteProxy == null) {
            return false;
        }

        return siteProxy.setupAuthorizedSessionForSite(logic, request, AuditSession.from(visit.getAuditEntryUser(), request), visit);
    }

    /**
     * computeIfAbsent stores nothing when createSiteProxy returns null, so an unknown ID is looked
     * up again on later requests. The 404 is sent from inside the mapping function.
     */
    private VdsCvmSiteProxy getSiteProxy(long siteId, HttpServletResponse response)
    {
        return sites.computeIfAbsent(siteId, sid -> createSiteProxy(sid, response));
    }

    /**
     * Returns null and, when a response is given, sends a 404 if the site ID is not in the site
     * manager.
     */
    private VdsCvmSiteProxy createSiteProxy(long siteId, HttpServletResponse response)
    {
        VdsSiteController site = logic.vdsLogic().getSiteManager().getSiteById(siteId);
        if (site == null) {
            // The site isn't in our database.
            if (response != null) {
                LOG.info("createSiteProxy - unknown site id %s", siteId);
                sendResponse(response, 404, "Unknown site ID " + siteId);
            }
            return null;
        }
        // Create a site proxy from it.
        return new VdsCvmSiteProxy(logic, site);
    }

    private void handleSiteResult(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The result caller is identified by its VDS visit, not by a user visit. The site ID comes
        // from that visit.
        VdsVisit visit = VdsVisit.get(request);
        if (visit == null) {
            sendResponse(response, 401, "not logged in");
            return;
        }

        // Look up the existing site proxy; this does not create one.
        VdsCvmSiteProxy siteProxy = sites.get(visit.getSiteId());
        if (siteProxy == null) {
            sendResponse(response, 404, "site proxy not running");
            return;
        }

        siteProxy.handleSiteResult(request, response);
    }

    private void handleNotLoggedIn(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // For app pages, clear any leftover session and show the login screen
        String method = request.getMethod();
        // Only GETs on app pages get the login page. Other requests get a bare 401, since scripts
        // cannot use an HTML login page.
        if (method.equals("GET") && isAppPath(request.getPathInfo())) {
            HttpSession session = request.getSession(false);

            if (session != null) {
                session.invalidate();
            }

            String dispatcherPath = "/app-static/uncached/login.html";
            Dispatcher.forward(request, response, dispatcherPath);
        } else {
            // Not a browsable page.
            sendResponse(response, 401, "not logged in");
        }
    }

    private boolean isAppPath(String path)
    {
        if (path == null) {
            return false;
        }
        // True for the site root, a trailing slash or the "app" part of the site.
        String[] bits = path.split("/");
        // "/42" splits to ["", "42"] and "/42/" also yields two elements, since trailing empty
        // strings are dropped. "/42/app/x" gives bits[2] "app". bits[2] is empty for "/42//x".
        return bits.length < 3 || "".equals(bits[2]) || "app".equals(bits[2]);
    }

    static void sendResponse(HttpServletResponse resp, int error, String message)
    {
        PssHttpServlet.sendResponse(resp, error, message);
    }

    private class MyServerListener implements PssServerListener.VdsSiteListener
    {
        @Override
        public void vdsSiteChanged(VdsSiteController site, int changedFlags)
        {
            // Bit 1: the site's session changed
            if ((changedFlags & 1) != 0) {
                VdsCvmSiteProxy siteProxy = sites.get(site.getId());
                if (siteProxy != null) {
                    // Only proxies that already exist are updated. A proxy created later gets the
                    // site's state from the constructor.
                    siteProxy.setSession(site.getSession());
                }
            }
        }

        @Override
        public void vdsSiteExportUpdated(VdsSiteExport export)
        {
            // Ignore. This class doesn't care about them.
        }
    }

    /**
     * Authenticates with the VDS site when its session changes.
     */
    private class AuthenticationListener implements PssServerListener.VdsSiteListener
    {
        @Override
        public void vdsSiteChanged(VdsSiteController site, int changedFlags)
        {
            // Bit 1: the site's session changed
            if ((changedFlags & 1) != 0) {
                // Runs for every site whose session changed, whether or not a proxy exists for it.
                logic.getVdsAuthenticationManagerLogic().handleSession(site);
            }
        }

        @Override
        public void vdsSiteExportUpdated(VdsSiteExport export)
        {
            // Ignore. This class doesn't care about them.
        }
    }
}
