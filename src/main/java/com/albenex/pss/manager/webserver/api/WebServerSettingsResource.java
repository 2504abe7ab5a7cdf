/*
 * Reads and writes the web server settings: listen addresses, public addresses, and the central
 * video manager and WebSocket feed flags. A PUT validates the submitted lists and converts each
 * DTO into a model object. During conversion, certificates are resolved either from the previous
 * settings or from the HTTP session by upload ID. The pending certificate session attributes are
 * then cleared, and the result is applied through SettingsResource.updateSettings. Certificate
 * changes are audited and pushed to the server trust root store by certificateUpdated. validate
 * runs the same address checks on a whole WebServerConfig, and both certificateUpdated and
 * validate are public static, so they need no instance. A GET also streams a certificate file
 * fetched from the boundary service.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.boundary.api.BoundaryServiceClient;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.audit.VdsCertificateChangeAuditHandler;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.Ipv4Util;
import com.albenex.pss.manager.webserver.api.dto.ListenAddressConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.PublicAddressConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.WebServerSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;

import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.cxf.jaxrs.model.wadl.Description;

/**
 * Every endpoint requires the view permission; the PUT is also annotated with edit.
 */
@PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_VIEW)
public class WebServerSettingsResource extends PssSubResource {

    /**
     * Used only to log failed boundary service certificate downloads.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * The context supplies the HTTP request, whose session the conversion reads uploaded
     * certificates from.
     */
    protected WebServerSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    /**
     * Returns the web server settings, including the public and listen addresses.
     *
     * @return                   The web server settings.
     */
    @io.swagger.v3.oas.annotations.Operation(
            summary             = "Retrieves the web server settings, including a list of public and listen addresses.",
            responses           = {
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "200",
                    description         = "Web server settings have been retrieved",
                    content             = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType           = "application/json",
                        schema              = @io.swagger.v3.oas.annotations.media.Schema(
                            implementation  = WebServerSettingsAdto.class
                        )
                    )
                ),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to retrieve the web server settings")
            }
    )
    @GET
    @Description("Retrieves the web server settings, including a list of public and listen addresses.")
    public WebServerSettingsAdto getWebServerSettings() {
        // Asks the licence logic whether changing the public address would affect licensing and
        // passes that flag into the DTO.
        boolean licenceHasWebAddressScope = getLogic().licenceLogic().willChangingPublicAddressAffectLicencing();
        // The second argument is true when the caller lacks the edit permission.
        return new WebServerSettingsAdto(getLogic().getSettings().get(), !hasPermission(PssPermission.WEB_SERVER_SETTINGS_EDIT), licenceHasWebAddressScope);
    }

    /**
     * Updates the web server settings, including the public and listen addresses.
     *
     * @param adto               The web server settings to update
     * @return                   The updated web server settings.
     */
    @io.swagger.v3.oas.annotations.Operation(
            summary             = "Update the web server settings, returning the new settings.",
            responses           = {
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "200",
                    description         = "Web Server Settings have been updated",
                    content             = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType           = "application/json",
                        schema              = @io.swagger.v3.oas.annotations.media.Schema(
                            implementation  = WebServerSettingsAdto.class
                        )
                    )
                ),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Incomplete request"),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "401", description = "Missing authentication header"),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions")
            }
    )
    @PUT
    @PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_EDIT)
    @Description(value = "Update the web server settings, returning the new settings.", target = "method")
    public WebServerSettingsAdto setWebServerSettings(@io.swagger.v3.oas.annotations.Parameter(schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = WebServerSettingsAdto.class))
                                                      WebServerSettingsAdto adto) {
        // A missing body is rejected before any settings are touched.
        if (adto == null) {
            throw noData();
        }
        // Validation runs inside this callback through sanitizeWebServerConfigFromDto, so a 400
        // can be thrown after setVdsCentralManager has already been called on the settings object;
        // keep this order in mind when moving calls.
        SettingsResource.updateSettings(this, adto, settings -> {
            settings.setVdsCentralManager(adto.webServerUseCentralVideoManager);
            settings.updateVdsServerSettings(sanitizeWebServerConfigFromDto(adto), adto.webServerUseWebSocketFeeds);
        });
        // Re-reads through getWebServerSettings so the response comes from the stored settings
        // rather than echoing the request DTO.
        return getWebServerSettings();
    }

    /**
     * Get the core certificate
     *
     * @return                  the certificate file
     */
    @GET
    @Path("download-certificate")
    @Produces("application/octet-stream")
    @PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_VIEW)
    public Response getBSCertificate() {
        // Fails with errorBoundaryServiceNotStarted when the active core has no ready boundary
        // service, before any client is fetched.
        if (!getLogic().gridLogic().coreLogic().activeCoreLogic().hasReadyBoundaryService()) {
            throw new PssWebApplicationException("errorBoundaryServiceNotStarted");
        }
        final BoundaryServiceClient boundaryServiceClient = getLogic().gridLogic().coreLogic().getBoundaryService().getClient();
        try {
            // The stream goes into a download response under a fixed file name; any exception
            // while getting or wrapping it is logged and mapped to
            // errorBoundaryServiceCertDownload.
            final InputStream stream = boundaryServiceClient.downloadCoreCertificate();
            return createFileDownloadResponse(stream, "WGDeviceCA-chain.crt", null);
        } catch (Exception e) {
            LOG.error(e, "Unable to retrieve certificate: " + e.getMessage());
            throw new PssWebApplicationException("errorBoundaryServiceCertDownload");
        }
    }

    /**
     * Validation runs first, so the conversion below can rely on non-empty, well-formed lists; a
     * null DTO yields an empty config.
     */
    WebServerConfig sanitizeWebServerConfigFromDto(WebServerSettingsAdto adto) {
        final WebServerConfig webServerConfig = WebServerConfig.getEmpty();
        if (adto != null) {
            validateListenAddressConfig(adto.listenAddresses);
            validatePublicAddressConfig(adto.publicAddresses);

            // One session is fetched and shared by every listen address conversion, since NEW
            // certificates are read from it.
            final HttpSession session = getResourceContext().getHttpRequest().getSession();

            // Each conversion can throw a 400 from processCertificate; the exception aborts the
            // whole save, leaving this local config partly filled.
            adto.listenAddresses.forEach(listenAddressConfig -> webServerConfig.listenAddresses
                    .add(sanitizeListenAddressConfigFromDtos(listenAddressConfig, session)));

            adto.publicAddresses.forEach(publicAddressConfig -> webServerConfig.publicAddresses
                    .add(sanitizePublicAddressConfigFromDtos(publicAddressConfig)));

            // Pending certificate attributes are removed only after every address has converted
            // without error, so a failed save leaves the uploads in the session for a retry;
            // attributes with other prefixes, such as client-cert-, are kept.
            final Enumeration<String> attrs = session.getAttributeNames();
            if (attrs != null) {
                while (attrs.hasMoreElements()) {
                    final String attr = attrs.nextElement();
                    if (attr.startsWith("cert-locked") || attr.startsWith("cert-unlocked")) {
                        session.removeAttribute(attr);
                    }
                }
            }
        }
        return webServerConfig;
    }

    /**
     * Copies one listen DTO into a new model object: trims the host, defaults the protocol policy,
     * and resolves the certificate through processCertificate, which also audits and refreshes
     * trust roots as a side effect.
     */
    private ListenAddressConfig sanitizeListenAddressConfigFromDtos(ListenAddressConfigAdto listenAddressConfigAdto,
                                                                    HttpSession session) {
        if (listenAddressConfigAdto == null) {
            throw new IllegalArgumentException("listen address config cannot be null");
        }
        final boolean isEmapi = isEmapi(listenAddressConfigAdto);
        final VdsCertificate certificate = processCertificate(listenAddressConfigAdto, session);

        // An EMAPI address always uses SSL unless certificate forwarding is enabled.
        final boolean useSsl = listenAddressConfigAdto.useSsl || (isEmapi && !listenAddressConfigAdto.useCertificateForwarding);

        // The DTO id is used as given; it is empty for an address that is not yet in the stored
        // settings.
        final ListenAddressConfig listenAddressConfig = ListenAddressConfig.create(listenAddressConfigAdto.id);
        listenAddressConfig.functions = sanitiseFunctions(listenAddressConfigAdto.functions);
        // An empty host passes validation and is stored as null.
        listenAddressConfig.host = StringUtil.trimToNull(listenAddressConfigAdto.host);
        listenAddressConfig.port = listenAddressConfigAdto.port;
        listenAddressConfig.useSsl = useSsl;
        listenAddressConfig.secureProtocolPolicy = sanitizeSecureProtocolPolicy(listenAddressConfigAdto.secureProtocolPolicy);
        listenAddressConfig.certificate = certificate;
        listenAddressConfig.useCertificateForwarding = listenAddressConfigAdto.useCertificateForwarding;
        listenAddressConfig.crlCheck = listenAddressConfigAdto.crlCheck;

        return listenAddressConfig;
    }

    /**
     * Checks entries in list order and throws on the first problem, so the message describes only
     * the earliest failing entry; for example ports [8080, 8080] fail on the second entry as a
     * duplicate, and a list holding only an EMAPI entry fails after the loop with "No web listen
     * address".
     */
    private static void validateListenAddressConfig(List<ListenAddressConfigAdto> listenAddresses) {
        if (listenAddresses.isEmpty()) {
            throw badRequest("No listen address");
        }

        // Ports must be unique across all listen addresses regardless of host, because the set
        // holds only ports.
        final Set<Integer> ports = new HashSet<>();
        boolean hasWebFunction = false;
        boolean hasEmapiFunction = false;
        for (ListenAddressConfigAdto listenAddress : listenAddresses) {
            if (!NumberUtil.isValidPort(listenAddress.port)) {
                throw badRequest("Invalid listen address port");
            }
            if (!ports.add(listenAddress.port)) {
                throw badRequest("duplicate listen address port");
            }
            // The host may be left empty; otherwise it must be an IPv4 literal, so host names are
            // rejected.
            if (StringUtil.isNotEmpty(listenAddress.host) && !Ipv4Util.isIPv4Address(listenAddress.host)) {
                throw badRequest("invalid listen address host");
            }
            // Each function list must be non-empty, contain no null members, and never include
            // PRIVATE.
            if (listenAddress.functions.isEmpty()
                || listenAddress.functions.stream().anyMatch(Objects::isNull)
                || listenAddress.functions.contains(WebServerConfig.AddressFunction.PRIVATE)) {
                throw badRequest("invalid listen address function");
            }
            if (listenAddress.functions.contains(WebServerConfig.AddressFunction.WEB)) {
                hasWebFunction = true;
            }
            // At most one listen address may carry EMAPI; it must be that address's only function,
            // it needs SSL or certificate forwarding, and its protocol policy must be unset or
            // PROVIDER_DEFAULT.
            if (listenAddress.functions.contains(WebServerConfig.AddressFunction.EMAPI)) {
                if (hasEmapiFunction) {
                    throw badRequest("too many EMAPI listen addresses");
                } else if (listenAddress.functions.size() > 1) {
                    throw badRequest("EMAPI address cannot have other functions");
                } else if (!listenAddress.useSsl && !listenAddress.useCertificateForwarding) {
                    throw badRequest("EMAPI listen address must have SSL or certificate forwarding enabled");
                } else if (listenAddress.secureProtocolPolicy != null && listenAddress.secureProtocolPolicy != SecureProtocolPolicy.PROVIDER_DEFAULT) {
                    throw badRequest("EMAPI listen address does not support configuring TLS protocols");
                }
                hasEmapiFunction = true;
            }
            // A client-certificate address must have no other function and must use SSL; unlike
            // EMAPI, certificate forwarding is not accepted in place of SSL.
            if (listenAddress.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH)) {
                if (listenAddress.functions.size() > 1) {
                    throw badRequest("Client certificate authenticated users address cannot have other functions");
                }
                if (!listenAddress.useSsl) {
                    throw badRequest("client certificate authenticated users listen address must have SSL enabled");
                }
            }
        }
        // At least one entry must carry the WEB function.
        if (!hasWebFunction) {
            throw badRequest("No web listen address");
        }
    }

    /**
     * True only when EMAPI is the single function, so {EMAPI, WEB} returns false; a null functions
     * collection would throw here.
     */
    private static boolean isEmapi(ListenAddressConfigAdto address) {
        return address != null && address.functions.size() == 1 && address.functions.contains(WebServerConfig.AddressFunction.EMAPI);
    }

    /**
     * Unlike listen addresses, an empty public list is accepted. Each entry needs a URL that
     * contains a dot and passes UriUtil.isBaseUrlValid, plus non-empty functions without PRIVATE.
     * Entries serving EMAPI or CLIENT_CERT_AUTH also need a URL starting with https, and that
     * check ignores case.
     */
    private static void validatePublicAddressConfig(List<PublicAddressConfigAdto> publicAddresses) {
        if (publicAddresses.isEmpty()) {
            // A user is able to define a local web server address, while leaving the set of public addresses empty
            return;
        }
        publicAddresses.forEach(publicAddressConfigAdto -> {
           if (StringUtil.isEmpty(publicAddressConfigAdto.url)
                   || !publicAddressConfigAdto.url.contains(".")
                   || !UriUtil.isBaseUrlValid(publicAddressConfigAdto.url)) {
               throw badRequest("invalid public address");
           }
           if (publicAddressConfigAdto.functions.isEmpty()
                   || publicAddressConfigAdto.functions.stream().anyMatch(Objects::isNull)
                   || publicAddressConfigAdto.functions.contains(WebServerConfig.AddressFunction.PRIVATE)) {
               throw badRequest("invalid public address function");
           }
           if (publicAddressConfigAdto.functions.contains(WebServerConfig.AddressFunction.EMAPI)
                   && !publicAddressConfigAdto.url.toLowerCase().startsWith("https")) {
               throw badRequest("EMAPI public address must be a https address");
           }
           if (publicAddressConfigAdto.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH)
                   && !publicAddressConfigAdto.url.toLowerCase().startsWith("https")) {
               throw badRequest("Client certificate authenticated user public address must be an https address");
           }
        });
        // The overlap check runs after all per-entry checks, so a format error is reported before
        // a shared function.
        if (!areFunctionsDisjoint(publicAddresses)) {
            throw badRequest("functions associated with more than one public address");
        }
    }

    /**
     * Starts from all functions and removes each address's functions in turn; an address asking
     * for one already taken fails containsAll. For example, A={WEB} then B={WEB,EMAPI}: after A,
     * WEB is gone, so B fails and the result is false. allMatch stops at the first false and an
     * empty list gives true. The lambda mutates the shared set, so the stream must stay
     * sequential.
     */
    static boolean areFunctionsDisjoint(List<PublicAddressConfigAdto> publicAddresses) {
        EnumSet<WebServerConfig.AddressFunction> functions = EnumSet.allOf(WebServerConfig.AddressFunction.class);
        return publicAddresses.stream().allMatch(pa -> {
            if (!functions.containsAll(pa.functions)) {
                return false;
            }
            functions.removeAll(pa.functions);
            return true;
        });
    }

    /**
     * Creates a sanitized PublicAddressConfig from a PublicAddressConfigAdto
     * @param publicAddressConfigAdto an editable PublicAddressConfigAdto gathered from user interface.
     * @return a PublicAddressConfig object
     */
    private PublicAddressConfig sanitizePublicAddressConfigFromDtos(PublicAddressConfigAdto publicAddressConfigAdto) {
        // Copies only id, functions and url; the url is kept exactly as sent, already checked by
        // validatePublicAddressConfig.
        final PublicAddressConfig publicAddressConfig = PublicAddressConfig.create(publicAddressConfigAdto.id);
        publicAddressConfig.functions = sanitiseFunctions(publicAddressConfigAdto.functions);
        publicAddressConfig.url = publicAddressConfigAdto.url;
        return publicAddressConfig;
}

    /**
     * Null becomes an empty EnumSet; EnumSet.copyOf throws IllegalArgumentException for an empty
     * collection that is not an EnumSet, and the validators reject empty function lists before the
     * PUT path gets here.
     */
    Set<WebServerConfig.AddressFunction> sanitiseFunctions(Collection<WebServerConfig.AddressFunction> functions) {
        return functions != null ? EnumSet.copyOf(functions) : EnumSet.noneOf(WebServerConfig.AddressFunction.class);
    }

    /**
     * A null policy is stored as PROVIDER_DEFAULT, which is also the only explicit value EMAPI
     * listen addresses accept.
     */
    SecureProtocolPolicy sanitizeSecureProtocolPolicy(SecureProtocolPolicy secureProtocolPolicy) {
        return secureProtocolPolicy == null ? SecureProtocolPolicy.PROVIDER_DEFAULT : secureProtocolPolicy;
    }

    /**
     * Ensures that the certificate passed is valid
     *
     * @param certificate               The passed in certificate
     */
    private void ensureValidCertificate(VdsCertificate certificate) {
        // A null session lookup result, meaning no unlocked upload for that ID, and an empty
        // certificate both map to the same 400 key.
        if (certificate == null || certificate.isEmpty()) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "settingsGroupWebServerConfigureErrorNoCertificateStoredInSession");
        }
    }

    /**
     * Processes the certificate specified for the given listen address.
     *
     * @param listenAddressConfigAdto           The address to process
     * @param session                           The client's HTTP session
     * @return                                  The new associated certificate for the listen address.
     */
    private VdsCertificate processCertificate(ListenAddressConfigAdto listenAddressConfigAdto, HttpSession session) {
        // If an update was received, and a certificate previously existed, reuse the certificate
        final WebServerConfig webServerConfig = getLogic().getSettings().get().getWebServerConfig();
        // Starts from the empty certificate. For an address with an id, its stored certificate, if
        // any, becomes the baseline, and an id not found in the current settings is a 400.
        VdsCertificate currentCertificate = VdsCertificate.EMPTY_CERTIFICATE;
        if (!StringUtil.isEmpty(listenAddressConfigAdto.id)) {
            final ListenAddressConfig previousAddress = webServerConfig.listenAddresses.stream().filter(la -> la.id.equals(listenAddressConfigAdto.id)).findFirst().orElse(null);
            if (previousAddress == null) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorNoAddressFound");
            }
            if (previousAddress.certificate != null) {
                currentCertificate = previousAddress.certificate;
            }
        }
        // A missing status counts as UNCHANGED. NEW reads the VdsCertificate saved by the unlock
        // step under "cert-unlocked-" plus the upload ID; that lookup may return null, which only
        // the SSL check below rejects.
        final VdsCertificate vdsCertificate = switch (Optional.ofNullable(listenAddressConfigAdto.webServerCertificate).orElse(ListenAddressConfigAdto.CertificateStatus.UNCHANGED)) {
            case UNCHANGED -> currentCertificate;
            case REMOVED   -> VdsCertificate.EMPTY_CERTIFICATE;
            case NEW -> {
                if (listenAddressConfigAdto.webServerCertificateDetails == null) {
                    throw badRequest("New certificate uploadId not specified");
                }
                yield (VdsCertificate) session.getAttribute("cert-unlocked-" + listenAddressConfigAdto.webServerCertificateDetails.uploadId);
            }
        };

        // Only non-EMAPI addresses with the DTO's useSsl set must end up with a certificate; EMAPI
        // addresses may have none.
        if (listenAddressConfigAdto.useSsl && !isEmapi(listenAddressConfigAdto)) {
            ensureValidCertificate(vdsCertificate);
        }
        // uploaded is true only for NEW, so re-uploading identical material still refreshes trust
        // roots; this runs for each address while sanitizing, inside the update callback.
        certificateUpdated(getLogic(), currentCertificate, vdsCertificate,
                listenAddressConfigAdto.webServerCertificate == ListenAddressConfigAdto.CertificateStatus.NEW, getAuditSession());
        return vdsCertificate;
    }

    /**
     * A listen address's certificate replaced (or uploaded again): the change is audited and the
     * server's trust root store updated. Also used by manage-service.
     */
    public static void certificateUpdated(Logic logic, VdsCertificate currentCertificate, VdsCertificate vdsCertificate,
            boolean uploaded, AuditSession auditSession) {
        // A null new certificate never triggers anything. When the new certificate differs from
        // the current one by ObjectUtil.areEqual, the change is audited and the trust store
        // updated; when equal but freshly uploaded, only the trust store is updated. UNCHANGED
        // passes the same object, so nothing happens.
        boolean certificateMaterialChanged = vdsCertificate != null
                                                && !ObjectUtil.areEqual(vdsCertificate, currentCertificate);
        // The server's trust root store is also updated when the certificate changed or a new certificate was uploaded.
        boolean trustAnchorsMayNeedRefresh = certificateMaterialChanged || (vdsCertificate != null && uploaded);

        if (trustAnchorsMayNeedRefresh) {
            // Auditing precedes the trust store update and happens only for an actual change of
            // certificate.
            if (certificateMaterialChanged) {
                final VdsCertificateChangeAuditHandler auditHandler = logic.auditLogic().createVdsCertificateChangeAuditHandler(
                        currentCertificate, vdsCertificate, auditSession);
                auditHandler.audit();
            }
            logic.getTrustAnchorManager(StoredCertificateType.SERVER_TRUST_ROOT)
                    .processUpdatedServerCertificate(vdsCertificate.getAlias(), vdsCertificate.getCertificate(), vdsCertificate.getPassphrase());
        }
    }

    /**
     * The checks the web API makes on the listen and public addresses, for a whole configuration
     * (manage-service): throws a 400 whose entity is the reason.
     */
    public static void validate(WebServerConfig config) {
        // Wraps each model entry in a DTO so the same static checks used by the PUT apply; the
        // first failure throws a 400.
        List<ListenAddressConfigAdto> listen = config.listenAddresses.stream().map(ListenAddressConfigAdto::new).toList();
        validateListenAddressConfig(listen);
        validatePublicAddressConfig(config.publicAddresses.stream().map(PublicAddressConfigAdto::new).toList());
        // Model entries already hold their certificate, so this direct test stands in for the
        // session-based check in processCertificate; EMAPI addresses are exempt here too.
        for (ListenAddressConfig la : config.listenAddresses) {
            if (la.useSsl && !isEmapi(new ListenAddressConfigAdto(la)) && (la.certificate == null || la.certificate.isEmpty())) {
                // The message embeds the listen address through its toString.
                throw badRequest("SSL listen address " + la + " has no certificate");
            }
        }
    }

}
