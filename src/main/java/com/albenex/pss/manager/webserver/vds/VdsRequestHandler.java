/*
 * Resolves the client session for each VDS request, checks it against the subclass's
 * SessionRequirement, and sends multipart POST, PUT or GET requests to the subclass hooks. The
 * hooks' VdsResponse is then packed with Transport and written back. The transport version is kept
 * in the context under CONTEXT_TRANSPORT_VERSION, so it must be parsed or set before unpackParam
 * or packResponse reads it. Multipart form fields are parsed into request attributes, and getParam
 * reads them back from there.
 */
package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsResponseException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.RugRequestHandler;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;
import com.albenex.pss.util.json.Transport.PackForTransport;
import com.albenex.pss.util.json.Transport.TransportException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.JakartaServletFileUpload;

public abstract class VdsRequestHandler implements RugRequestHandler {
    /**
     * Levels are cumulative: SYNCHRONIZED also requires authorization, AUTHORIZED requires only a
     * session, and NONE requires neither.
     */
    protected enum SessionRequirement {
        NONE, AUTHORIZED, SYNCHRONIZED;

        boolean requireAuthorization() {
            return this != NONE;
        }

        boolean requireSynchronization() {
            return this == SYNCHRONIZED;
        }
    }
    private static final Log LOG = Log.makeLog();

    /**
     * Name of the request parameter or form field that holds the packed payload read by
     * unpackPayload.
     */
    public static final String PAYLOAD_PARAM = "PAYLOAD";

    private static final Transport TRANSPORT = new Transport();

    /**
     * Serves as the context key for the parsed Integer version and also as the form field name
     * that parseTransportVersionFromForm reads.
     */
    public static final String CONTEXT_TRANSPORT_VERSION = "TRANSPORT_VERSION";
    /**
     * PUT and GET requests carry their transport version in this header instead of a form field.
     */
    public static final String TRANSPORT_VERSION_HEADER = "X-PSS-Transport-Version";

    protected final Logic logic;


    public VdsRequestHandler(Logic logic) {
        this.logic = logic;
    }

    /**
     * Only multipart requests reach this hook, and only after their transport version passes
     * validation; the session is null when the requirement is NONE and no valid session exists.
     */
    protected abstract VdsResponse handleFormPost(RugHandleContext context, VdsClientSession clientSession) throws Throwable;

    /**
     * The default null is turned into a bad-request response by handle.
     */
    protected VdsResponse handlePut(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
        return null;
    }

    protected VdsResponse handleGet(RugHandleContext context, VdsClientSession clientSession) throws Throwable {
        return null;
    }


    /**
     * Subclasses override this to loosen the check; the default demands a synchronised session.
     */
    protected SessionRequirement getSessionRequirement() {
        return SessionRequirement.SYNCHRONIZED;
    }

    /**
     * Looks up a valid client session for the site of the visit. With no visit or no valid
     * session, the context is logged out and null is returned; otherwise the session is touched.
     * This runs for every request, so even a handler with requirement NONE logs out a stale visit.
     */
    private VdsClientSession getAuthorizedSession(RugHandleContext context) {
        VdsClientSession session = null;

        VdsVisit visit = VdsVisit.visit(context);
        if(visit != null) {
            long siteId = visit.getSiteId();

            //now check the session is valid
            session = logic.vdsLogic().getSiteManager().getValidClientSession(siteId, false);
        }

        if(session == null) {
            context.logout();
        } else {
            session.touch();
        }

        return session;
    }

    @Override
    public final void handle(RugHandleContext context) throws Throwable {
        VdsResponse response = null;
        VdsClientSession session = getAuthorizedSession(context);
        SessionRequirement sessionRequirement = getSessionRequirement();

        try {
            // Authorization is checked first, so the session is non-null when the synchronization
            // branch dereferences it.
            if(sessionRequirement.requireAuthorization() && session == null) {
                // No version has been parsed on this path, so version 2 is set so that the error
                // response can still be packed.
                setFallbackTransportVersion(context);
                response = VdsResponse.unauthorised();

            } else if(sessionRequirement.requireSynchronization() && !session.checkSynchronised()) {
                setFallbackTransportVersion(context);
                response = VdsResponse.error("Session not synchronized");

            } else if(isMultipartForm(context)) {
                // The form must be parsed before the version, because
                // parseTransportVersionFromForm reads the attribute that parsing sets.
                List<DiskFileItem> items = parseMultipartForm(context);

                try {
                    parseTransportVersionFromForm(context);
                    response = validateTransportVersion(context);
                    if(session != null) {
                        // The session is touched a second time here, after form parsing, on top of
                        // the touch in getAuthorizedSession.
                        session.touch();
                    }
                    if(response == null) {
                        response = handleFormPost(context, session);
                    }

                } finally {
                    // Remove any temp files
                    for(DiskFileItem fi : items) {
                        // This runs in finally, so temporary upload files are deleted even if
                        // validation or handleFormPost throws.
                        if(fi != null && fi.getPath() != null && Files.exists(fi.getPath())) {
                            fi.delete();
                        }
                    }
                }

            } else if(context.isPut()) {
                parseTransportVersionFromHeaders(context);
                response = validateTransportVersion(context);
                if(response == null) {
                    response = handlePut(context, session);
                }

            } else if(context.isGet()) {
                // GET parses the version for packing but does not call validateTransportVersion,
                // so a higher client version still reaches handleGet.
                parseTransportVersionFromHeaders(context);
                response = handleGet(context, session);
            }

        } catch(VdsResponseException re) {
            // VdsResponseException lets deeper code end the request with a specific response; any
            // other throwable propagates out of handle.
            response = re.getResponse();
        }

        // The response is then left to whoever resumes the request, so nothing is packed or
        // written here.
        if (context.isSuspendedContination()) {
            // This request is being processed asynchronously and will be completed later
            return;
        }

        if(response == null) {
            // The response is null when no branch matched, for example a non-multipart POST, or
            // when the hook returned null.
            response = VdsResponse.badRequest("Unexpected request format: " + context.getRequest().getMethod() + " " + context.path());
        }

        if(response.isUnauthorised()) {
            // An unauthorised response gets a 401 status with a challenge header and no packed
            // body.
            context.getResponse().addHeader("WWW-Authenticate", "pss-vds realm=\"pss\"");
            context.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

        } else {
            HttpServletResponse res = context.getResponse();
            res.setContentType("text/html");
            res.setCharacterEncoding("UTF-8");
            PrintWriter out = res.getWriter();
            try {
                // A non-multipart POST never sets a version, so transportVersion logs an error and
                // packs with version 1.
                out.print(packResponse(response, context));
            } finally {
                IoUtil.close(out);
            }
        }
    }






    /**
     * Parses the request with a default DiskFileItemFactory. Plain fields are stored as byte[]
     * attributes and file items as DiskFileItem attributes under their field names, so a repeated
     * field name keeps only the last item. Every item is returned so that handle can delete the
     * temporary files.
     */
    protected List<DiskFileItem> parseMultipartForm(RugHandleContext context) throws IOException {
        HttpServletRequest request = context.getRequest();

        // Create a factory for disk-based file items
        DiskFileItemFactory factory = DiskFileItemFactory.builder().get();

        // Create a new file upload handler
        JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = new JakartaServletFileUpload<>(factory);

        // Parse the request
        List<DiskFileItem> items = upload.parseRequest(context.getRequest());

        for(DiskFileItem fi : items) {
            if(fi.isFormField()) {
                request.setAttribute(fi.getFieldName(), fi.get());
            } else {
                request.setAttribute(fi.getFieldName(), fi);
            }
        }
        return items;
    }



    protected boolean isMultipartForm(RugHandleContext context) {
        return JakartaServletFileUpload.isMultipartContent(context.getRequest());
    }

    protected void parseTransportVersionFromForm(RugHandleContext context) {
        parseTransportVersion(context, getParam(context, CONTEXT_TRANSPORT_VERSION));
    }

    protected void parseTransportVersionFromHeaders(RugHandleContext context) {
        parseTransportVersion(context, context.getRequest().getHeader(TRANSPORT_VERSION_HEADER));
    }

    /**
     * Version 2 is used only for the unauthorised and unsynchronised error responses.
     */
    protected void setFallbackTransportVersion(RugHandleContext context) {
        context.set(CONTEXT_TRANSPORT_VERSION, 2);
    }

    /**
     * A null or empty string gives 1, " 3 " is trimmed and gives 3, and "abc" throws an Error. The
     * Error is not a VdsResponseException, so it escapes handle.
     */
    private void parseTransportVersion(RugHandleContext context, String tvStr) {
        int transportVersion;
        if(StringUtil.isEmpty(tvStr)) {
            transportVersion = 1;
        } else {
            try {
                transportVersion = Integer.parseInt(tvStr.trim());
                LOG.trace("Transport version parsed to %s", transportVersion);
            } catch(Throwable t) {
                LOG.error("Error parsing TransportVersion string '%s'", tvStr);
                // FIXME -- send a 400 Bad Request?
                throw new Error("Cannot parse client's transport version parameter.");
            }
        }
        context.set(CONTEXT_TRANSPORT_VERSION, transportVersion);
    }

    /**
     * A missing value is logged with the method and URL and then treated as version 1.
     */
    protected int transportVersion(RugHandleContext context) {
        Integer tv = context.get(CONTEXT_TRANSPORT_VERSION, null);
        if(tv == null) {
            LOG.error("TransportSetting in context is null - %s %s", context.getRequest().getMethod(), context.getRequest().getRequestURL());
            return 1;
        }
        return tv;
    }

    /**
     * For example, with Transport.VERSION 3, a request version of 4 returns an
     * incompatibleTransport response, while 3 or lower returns null, which lets the caller go on.
     */
    private VdsResponse validateTransportVersion(RugHandleContext context) {
        // If we got a transport version that's newer than ours, return it as an error.
        int transportVersion = transportVersion(context);
        if(transportVersion > Transport.VERSION) {
            return VdsResponse.incompatibleTransport(
                    "Vault is too old; vault transport version is " +
                            Transport.VERSION +
                            "; request version is " + transportVersion);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the parameter is absent. Otherwise the text is unpacked with the request's
     * version, and PackForTransport results also get their after-receiving hook.
     */
    protected <T> T unpackParam(RugHandleContext context, String name, Class<T> clazz)
            throws TransportException  {
        String text = getParam(context, name);
        if(text == null) {
            return null;
        } else {
            T result = clazz.cast(TRANSPORT.unpack(text, clazz, transportVersion(context)));
            if(result instanceof PackForTransport) {
                ((PackForTransport) result).unpackAfterReceiving(TRANSPORT, transportVersion(context));
            }
            return result;
        }
    }

    protected <T> T unpackPayload(RugHandleContext context, Class<T> clazz) throws TransportException {
        return unpackParam(context, PAYLOAD_PARAM, clazz);
    }

    /**
     * For multipart requests the value comes from the byte[] attribute set by parseMultipartForm,
     * decoded as UTF-8; other requests use the ordinary request parameter.
     */
    protected String getParam(RugHandleContext context, String paramName) {
        String param;
        if(isMultipartForm(context)) {
            byte[] data = (byte[])context.getRequest().getAttribute(paramName);
            param = data == null ? null : new String(data, StringUtil.UTF8);

        } else {
            param = context.param(paramName, null);
        }
        return param;
    }

    /**
     * PackForTransport responses run their before-sending hook before the whole object is packed
     * with the same version.
     */
    private String packResponse(Object response, RugHandleContext context) throws TransportException {
        if(response instanceof PackForTransport) {
            ((PackForTransport)response).packBeforeSending(TRANSPORT, transportVersion(context));
        }
        return TRANSPORT.pack(response, transportVersion(context));
    }
}
