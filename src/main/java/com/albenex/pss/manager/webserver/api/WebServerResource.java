/*
 * Serves the /web-server JAX-RS endpoints: resolving a host, reporting the SSL setup of the web
 * server connectors, guessing a public host for a listen host, and accepting certificate uploads.
 * Certificate handling takes two steps. An upload call parses the posted bytes and stores the
 * result in the caller's HTTP session under a random upload ID, and that ID is returned in the
 * response. Later calls find the stored certificate by that ID. Client certificates are decoded
 * and stored here, while server certificate upload and unlock are delegated to
 * CertificateResourceUtil along with the current request. The class annotation requires the view
 * permission, and the three certificate endpoints are also annotated with the edit permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.util.CertificateResourceUtil;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.manager.webserver.api.dto.WebServerSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.WebServerSslInfoAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * Spring controller and root JAX-RS resource; getLogic() and the request used for session storage
 * come from PssRootResource.
 */
@Controller
@IncludeInOpenApi
@Path("/web-server")
@Tag(name = "Web Server")
@PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_VIEW)
public class WebServerResource extends PssRootResource {

    /**
     * Response body for both host lookups; address stays null when nothing was resolved or
     * guessed, so the client gets an empty result rather than an error.
     */
    public static class HostAdto {
        public String address;
    }

    /**
     * Attempts to resolve the given host from the system DNS settings into an network address.
     *
     * @param host                         The host address or resolvable name
     * @return                             If resolved, the network address of that host.
     */
    @GET
    @Path("/resolve-host")
    public HostAdto resolveHost(
            @QueryParam("host") String host
    ) {
        // A null or empty host skips the lookup entirely and returns an object whose address is
        // null.
        final HostAdto adto = new HostAdto();
        if (StringUtil.isNotEmpty(host)) {
            try {
                final InetAddress address = InetAddress.getByName(host);
                if (address != null) {
                    adto.address = address.getHostAddress();
                }
            } catch (UnknownHostException ex) {
                // Does not exist, so no need to resolve.
            }
        }
        // An unresolvable name also ends here with a null address, so callers cannot tell a failed
        // lookup from empty input.
        return adto;
    }

    /**
     * Retrieves the SSL configuration details for each listen address.
     *
     * @return                             The set of listen addresses and their SSL configuration.
     */
    @GET
    @Path("/ssl-info")
    public WebServerSslInfoAdto getSslInfo() throws IOException {
        // The DTO is built from the connector list the web server controller reports; an
        // IOException from that lookup propagates to the JAX-RS layer.
        return new WebServerSslInfoAdto(getLogic().getWebServerController().getConnectors());
    }

    /**
     * Passes the raw query value, which may be null, to VdsServerUtil.guessPublicHost and returns
     * whatever it yields, including null, as the address.
     */
    @GET
    @Path("/guess-public-address")
    public HostAdto guessPublicAddress(
            @QueryParam("listenHost") String listenHost
    ) {
        final HostAdto adto = new HostAdto();
        adto.address = VdsServerUtil.guessPublicHost(listenHost);
        return adto;
    }

    /**
     * Loads a client certificate from the HTTP POST binary data and keeps it in the session under a new upload ID.
     *
     * @param cert                         The client certificate
     * @return                             The client certificate details
     */
    @io.swagger.v3.oas.annotations.Operation(
            summary             = "Upload a client SSL certificate, with .crt or .pem extensions.",
            requestBody         = @io.swagger.v3.oas.annotations.parameters.RequestBody(
                    description     = "Client certificate file",
                    required        = true,
                    content         = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType   = "application/octet-stream",
                        schema      = @io.swagger.v3.oas.annotations.media.Schema(
                            type            = "string",
                            format          = "binary"
                        )
                    )
            ),
            responses           = {
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "200",
                    description         = "SSL certificate details",
                    content             = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType           = "application/json",
                        schema              = @io.swagger.v3.oas.annotations.media.Schema(
                            implementation  = SSLDetailAdto.class
                        )
                    )
                ),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "400",
                    description         = "Error uploading the certificate. Invalid certificate."
                ),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "401",
                    description         = "Unable to authenticate request. Session may have expired."
                ),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "403",
                    description         = "The authentication credentials provided have insufficient permissions to upload client certificate."
                )
            }
    )
    @POST
    @Path("/certificate/client/upload")
    @Consumes("application/octet-stream")
    @PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_EDIT)
    @Description("Upload a client SSL certificate.")
    public SSLDetailAdto uploadClientCertificate(byte[] cert) {
        // Decodes the posted bytes to extract display details, but keeps the raw bytes, not the
        // decoded object, in the session for later use.
        try {
            final SSLDetailAdto sslDetail = SSLUtil.getCertificateDetails(CertificateUtil.decodeCert(cert));
            // A null details result and a GeneralSecurityException from decoding both produce the
            // same 400 with key errorUnlockingCertificate.
            if (sslDetail == null) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorUnlockingCertificate");
            }
            // The random ID returned to the client is the only handle to the stored bytes, used
            // both as the session key suffix and as the value the client sends back.
            final String uploadId = StringUtil.generateSecureRandom(8);
            sslDetail.uploadId = uploadId;
            // The bytes are stored per session, so only later calls in the same HTTP session see
            // them; a settings save removes only cert-locked and cert-unlocked keys, so
            // client-cert- keys stay.
            request.getSession().setAttribute("client-cert-" + uploadId, cert);
            return sslDetail;
        } catch (GeneralSecurityException e) {
            throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorUnlockingCertificate");
        }
    }

    /**
     * Loads a certificate from the HTTP POST binary data. If the certificate is locked, it can be unlocked afterwards
     * with a separate call that supplies the passphrase.
     *
     * @param cert                         The certificate store
     * @return                             The certificate
     */
    @io.swagger.v3.oas.annotations.Operation(
            summary             = "Upload a SSL certificate, with .pfx or .p12 extensions.",
            requestBody         = @io.swagger.v3.oas.annotations.parameters.RequestBody(
                    description     = "SSL certificate file",
                    required        = true,
                    content         = @io.swagger.v3.oas.annotations.media.Content(
                    mediaType   = "application/octet-stream",
                    schema      = @io.swagger.v3.oas.annotations.media.Schema(
                            type            = "string",
                            format          = "binary"
                    )
                )
            ),
            responses           = {
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "200",
                    description         = "SSL certificate details",
                    content             = @io.swagger.v3.oas.annotations.media.Content(
                        mediaType           = "application/json",
                        schema              = @io.swagger.v3.oas.annotations.media.Schema(
                            implementation  = WebServerSettingsAdto.class
                        )
                    )
                ),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "400",
                    description         = "Error uploading the certificate. Invalid certificate."
                ),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "401",
                    description         = "Unable to authenticate request. Session may have expired."
                ),
                @io.swagger.v3.oas.annotations.responses.ApiResponse(
                    responseCode        = "403",
                    description         = "The authentication credentials provided have insufficient permissions to upload SSL certificate."
                )
            }
    )
    @POST
    @Path("/certificate/upload")
    @Consumes("application/octet-stream")
    @PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_EDIT)
    @Description("Upload a SSL certificate.")
    public SSLDetailAdto uploadCertificate(byte[] cert) {
        // Parsing of .pfx or .p12 data and its session storage happen in CertificateResourceUtil,
        // which receives the request so it can reach the session.
        return CertificateResourceUtil.uploadCertificate(cert, request);
    }

    /**
     * Given a previously uploaded certificate, once the user provides the correct passphrase, this API call is used to
     * unlock the certificate.
     *
     * @param uploadId                     The ID of the certificate that was used on the corresponding upload call
     * @param passphrase                   The passphrase for the certificate
     * @return                             The certificate details
     */
    @io.swagger.v3.oas.annotations.Operation(
            summary             = "Unlock a locked SSL certificate that's already been uploaded.",
            responses           = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                        responseCode        = "200",
                        description         = "SSL certificate details",
                        content             = @io.swagger.v3.oas.annotations.media.Content(
                            mediaType           = "application/json",
                            schema              = @io.swagger.v3.oas.annotations.media.Schema(
                                implementation  = WebServerSettingsAdto.class
                            )
                        )
                    ),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                        responseCode        = "400",
                        description         = "Error unlocking the certificate. Uploaded certificate not found to unlock, invalid passphrase."
                    ),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                        responseCode        = "401",
                        description         = "Unable to authenticate request. Session may have expired."
                    ),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(
                        responseCode        = "403",
                        description         = "The authentication credentials provided have insufficient permissions to upload SSL certificate."
                    )
            }
    )
    @POST
    @Path("/certificate/unlock/{uploadId}")
    @Description("Unlock a locked SSL certificate that's already been uploaded.")
    @PssPermissionRequired(PssPermission.WEB_SERVER_SETTINGS_EDIT)
    public SSLDetailAdto unlockCertificate(
        @io.swagger.v3.oas.annotations.Parameter(description = "Password to unlock the uploaded SSL certificate.")
        String passphrase,
        @io.swagger.v3.oas.annotations.Parameter(description = "Upload ID of previously uploaded SSL certificate.")
        @PathParam("uploadId") String uploadId) {
        // The passphrase arrives as the raw request body and the upload ID from the path; the
        // settings save in WebServerSettingsResource later reads a VdsCertificate from the session
        // key "cert-unlocked-" plus this upload ID.
        return CertificateResourceUtil.unlockCertificate(passphrase, uploadId, request);
    }
}
