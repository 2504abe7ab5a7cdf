/*
 * Issues a client certificate to a USB transfer agent. register first asks the
 * TransferAgentAuthenticator whether the request is authenticated, then requires a non-empty
 * certificate request, passes it to TransferAgentManager and copies the issued certificate's
 * fields into the JSON response. Both collaborators are looked up on each call through a
 * SpringDependencyResolver. An authentication failure gives forbidden and a missing request or
 * registration failure gives bad request.
 */
package com.albenex.pss.manager.webserver.api.usbtransfer;

import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentException;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentManager;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;
import com.albenex.pss.manager.webserver.api.PssRootResource;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.usbtransfer.TransferAgentAuthenticator;
import com.albenex.pss.spring.SpringDependencyResolver;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import org.springframework.stereotype.Controller;

/**
 * Where a USB transfer agent registers: with the registration code of its configuration as access
 * code (header x-msi-access-code) and this server's agency as tenant (header X-WG-Tenant-Id), it
 * sends its certificate request and gets its client certificate. No login: the
 * TransferAgentAuthenticator checks the request.
 */
@Controller
@Path("/usb-transfer-agent")
@PssPermissionRequired(type = ApiAuthType.NONE)
public class UsbTransferAgentResource extends PssRootResource {

    /**
     * JSON body of the call; csr holds the agent's certificate signing request as text.
     */
    public static class RegisterRequest {
        public String csr;
    }

    /**
     * JSON answer built from the issued certificate.
     */
    public static class RegisterResponse {
        public String certificate;
        public String serialNumber;
        public String commonName;
        public String expires;
    }

    @POST
    @Path("register")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public RegisterResponse register(RegisterRequest request) {
        SpringDependencyResolver resolver = new SpringDependencyResolver();
        // Authentication is checked before the body is looked at, so an unauthenticated caller
        // gets forbidden even with an empty body.
        if (!resolver.getInstanceOf(TransferAgentAuthenticator.class).isAuthenticated()) {
            throw forbidden();
        }
        if (request == null || StringUtil.isEmpty(request.csr)) {
            throw badRequest("No certificate request");
        }
        try {
            UsbTransferAgentCertificate cert = resolver.getInstanceOf(TransferAgentManager.class).registerAgent(request.csr);
            RegisterResponse response = new RegisterResponse();
            response.certificate = cert.certificatePem();
            // The serial number goes out as lowercase hex without leading zeros: 255 becomes "ff".
            response.serialNumber = cert.serialNumber().toString(16);
            response.commonName = cert.commonName();
            response.expires = String.valueOf(cert.notAfter());
            return response;
        } catch (TransferAgentException e) {
            throw badRequest(e.getMessage());
        }
    }
}
