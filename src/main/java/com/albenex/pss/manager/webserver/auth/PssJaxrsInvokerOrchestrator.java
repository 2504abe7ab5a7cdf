/*
 * Runs permission and client certificate checks before each JAX-RS resource method, then lets CXF
 * invoke it. A non-empty reply from either check is returned in place of the method's result.
 * PermissionInvoker records, in a thread-local, the Logic passed to it, and invoke reads that
 * value right after to build the certificate invoker lazily, so the permission check must run
 * first and on the same thread. One certificate invoker is built and then shared by all request
 * threads.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.MessageContentsList;

/**
 * The JAX-RS invoker of the web API (named by PssWebService.INVOKER_NAME). Before a resource
 * method runs it enforces the method's {@link PssPermissionRequired}: it finds the caller's visit
 * (or logs the caller in by API key for this one request), checks the permissions, and then lets
 * the client certificate invoker record its result. Sub-resource locators are passed through;
 * the methods of the sub-resource are checked when they are called.
 */
public class PssJaxrsInvokerOrchestrator extends JAXRSInvoker {
    private static final Log LOG = Log.makeLog();

    /**
     * Read on request threads by log and PssVisit.get; volatile so a later setter call is seen by
     * all of them.
     */
    private volatile boolean verboseLogging;
    /**
     * Null until the first request that brings a non-null Logic; getCertificateInvoker builds it
     * then.
     */
    private volatile AbstractPssJaxrsInvoker certificateInvoker;

    /**
     * A single instance serves every request; its thread-local keeps the Logic apart per thread.
     */
    private final PermissionInvoker permissionInvoker = new PermissionInvoker();

    /** Set by CXF from the invoker name, e.g. "...(verboseLogging=true)". */
    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    @Override
    public Object invoke(Exchange exchange, Object request, Object resourceObject) {
        if (!AbstractPssJaxrsInvoker.isSubResourceLocator(exchange)) {
            MessageContentsList result = permissionInvoker.check(exchange);
            // A null or empty list means the check passed; otherwise the list holds the error
            // Response that goes back to CXF instead of the method's result.
            if (result != null && !result.isEmpty()) {
                return result;
            }
            // Uses the Logic the permission check just stored on this thread; the certificate
            // check runs only after that check passed.
            result = getCertificateInvoker(permissionInvoker.lastLogic.get()).check(exchange);
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }
        return super.invoke(exchange, request, resourceObject);
    }

    /**
     * Double-checked lazy creation: the volatile field is read once without the lock and again
     * inside it, so concurrent first requests build only one invoker. Until a Logic is known,
     * NO_CHECK is used, whose invoke returns null and so stops no request.
     */
    private AbstractPssJaxrsInvoker getCertificateInvoker(Logic logic) {
        AbstractPssJaxrsInvoker invoker = certificateInvoker;
        if (invoker == null && logic != null) {
            synchronized (this) {
                if (certificateInvoker == null) {
                    certificateInvoker = (AbstractPssJaxrsInvoker) new PssCertificateValidationJaxrsInvokerFactory().create(logic);
                }
                invoker = certificateInvoker;
            }
        }
        return invoker != null ? invoker : NO_CHECK;
    }

    private static final AbstractPssJaxrsInvoker NO_CHECK = new AbstractPssJaxrsInvoker() {
        @Override
        protected MessageContentsList invoke(ServletContext context, HttpServletRequest request, Logic logic, PssPermissionCheckResult permissionCheckResult) {
            return null;
        }
    };

    /**
     * The single-element contents list is the form in which invoke hands a Response back to CXF
     * without calling the method.
     */
    private static MessageContentsList reply(Response response) {
        return new MessageContentsList(response);
    }

    /**
     * Checks the authentication and permissions a method's annotation asks for.
     */
    private class PermissionInvoker extends AbstractPssJaxrsInvoker {

        /**
         * Holds the Logic of the request this thread last checked, null included; invoke in the
         * outer class reads it right after check returns.
         */
        final ThreadLocal<Logic> lastLogic = new ThreadLocal<>();

        @Override
        protected MessageContentsList invoke(ServletContext context, HttpServletRequest request, Logic logic, PssPermissionCheckResult check) {
            // Set first, even when null, so the outer invoke never reads a value left by an
            // earlier request on this thread.
            lastLogic.set(logic);
            if (logic == null || request == null) {
                return reply(Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("Service starting up").build());
            }
            PssPermissionRequired required = check.pssPermissionRequired;
            // With no annotation on the method, its class or the service class, the method is
            // treated as WEB.
            ApiAuthType type = required == null ? ApiAuthType.WEB : required.type();
            if (type.isUnauthenticated()) {
                return null;
            }
            // Grid callers are authenticated only by an exact match of the whole Authorization
            // header with the configured grid header; no visit is looked up or stored, and while
            // no grid header is configured every grid request gets 401.
            if (type == ApiAuthType.GRID) {
                String gridAuthHeader = logic.gridLogic().getGridAuthHeader();
                String auth = request.getHeader("Authorization");
                if (gridAuthHeader == null || !gridAuthHeader.equals(auth)) {
                    log("Rejected grid request %s: bad grid authorization", request.getRequestURI());
                    return reply(Response.status(Response.Status.UNAUTHORIZED).build());
                }
                return null;
            }

            // With no existing visit, an API key in the Authorization header is tried, which on
            // success stores a temporary visit as a request attribute; the lookup is then
            // repeated.
            PssVisit visit = PssVisit.get(request, true, verboseLogging);
            if (visit == null) {
                // DEVICE_DIGEST forces the digest authenticator even when no Authorization header
                // was sent, so such a caller is answered with a digest challenge.
                Response failure = loginWithApiKey(context, request, logic, type == ApiAuthType.DEVICE_DIGEST);
                if (failure != null) {
                    return reply(failure);
                }
                visit = PssVisit.get(request, true, verboseLogging);
            }
            if (visit == null) {
                log("Rejected request %s: not logged in", request.getRequestURI());
                return reply(Response.status(Response.Status.UNAUTHORIZED).build());
            }
            boolean anon = required != null && required.anon();
            // Passes when the visit allows logged-in access, or when the annotation sets anon and
            // the visit allows anonymous access.
            if (!visit.allowLoggedInAccess() && !(anon && visit.allowAnonymousAccess())) {
                log("Rejected request %s: visit not allowed", request.getRequestURI());
                return reply(Response.status(Response.Status.UNAUTHORIZED).build());
            }
            // 403 rather than 401 because the caller is known but is not an administrator.
            if (type == ApiAuthType.DEV_PAGE && !visit.isAdmin()) {
                log("Rejected request %s: developer page needs an administrator", request.getRequestURI());
                return reply(Response.status(Response.Status.FORBIDDEN).build());
            }
            // No annotation or an empty list lets any visit that got this far through; otherwise
            // holding one listed permission is enough.
            PssPermission[] permissions = required == null ? new PssPermission[0] : required.value();
            if (permissions.length > 0 && !visit.hasAnyPermission(permissions)) {
                log("Rejected request %s: %s lacks permission %s", request.getRequestURI(), visit.getUsername(),
                    StringUtil.cList(permissions));
                return reply(Response.status(Response.Status.FORBIDDEN).build());
            }
            // Later steps find the visit on the shared check result; every passing path returns
            // null.
            check.visit = visit;
            return null;
        }

        /**
         * Tries the API key in the request's Authorization header. On success a temporary visit
         * is stored on the request and null is returned; otherwise the authenticator's challenge
         * (or a plain 401 when there is no usable authenticator).
         */
        private Response loginWithApiKey(ServletContext context, HttpServletRequest request, Logic logic, boolean forceDigest) {
            // No Authorization scheme and no forced digest: null, so the caller goes on to its
            // second lookup and, finding no visit, replies 401.
            if (PssApiKeyAuthenticator.getAuthenticationScheme(request) == null && !forceDigest) {
                return null;
            }
            PssApiKeyAuthenticator authenticator = PssApiKeyAuthenticator.getAuthenticator(context, request, forceDigest);
            // Returns null here too, so again the caller's second visit lookup decides.
            if (authenticator == null) {
                return null;
            }
            // The callback runs on a successful key login; it builds a visit marked temporary,
            // with UI text chosen from Accept-Language, and keeps it only as a request attribute.
            WebServerController.LoginResult result = authenticator.authenticate(request, (l, auditUser, apiKey, subject) -> {
                UiBundle.Accessor uiBundle = PssResource.getUiBundle(l, request.getHeader("Accept-Language"));
                PssVisit visit = new PssVisit(l, auditUser, null, apiKey, subject, uiBundle, LoginType.API);
                visit.setTemporary(true);
                request.setAttribute("VISIT", visit);
            }, null);
            // A null login result gives a plain 401 with no challenge.
            if (result == null) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            // A failed login returns the authenticator's own response, such as a new digest
            // challenge, or a plain 401 when it has none.
            if (!result.isSucceed()) {
                return result.getAuthenticationResponse() != null
                    ? result.getAuthenticationResponse()
                    : Response.status(Response.Status.UNAUTHORIZED).build();
            }
            return null;
        }

        /**
         * Rejections are logged at info level only when verboseLogging is set; otherwise they
         * leave no log line.
         */
        private void log(String msg, Object... params) {
            if (verboseLogging) {
                LOG.info(msg, params);
            }
        }
    }
}
