package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteAuthenticationException;
import com.albenex.pss.manager.logic.vds.VdsSiteManager;
import com.albenex.pss.manager.logic.vds.csr.VdsCsrSignerException;
import com.albenex.pss.manager.logic.vds.csr.VdsCsrSignerFactory;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.util.regex.Pattern;

/**
 * /vds/login/, /vds/logout/ and /vds/sitesecret/: a site logs in with its account identifier,
 * password, base station ids and the configuration versions it holds, and gets a session (kept in
 * its web session as a {@link VdsVisit}) over which its configuration is replicated; logging out
 * ends it; a logged-in site can fetch its account's secret. A logged-in site also has its
 * certificate signing requests signed here (/vds/csr/) and changes the passwords of users
 * replicated from here (/vds/users/password/).
 */
public class VdsLoginHandler extends VdsRequestHandler {
    private static final Log LOG = Log.makeLog();

    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^login/$",
            "^logout/$",
            "^sitesecret/$",
            "^csr/$",
            "^users/password/$"
    );

    public VdsLoginHandler(Logic logic) {
        super(logic);
    }

    @Override
    protected SessionRequirement getSessionRequirement() {
        return SessionRequirement.NONE;
    }

    @Override
    protected VdsResponse handleFormPost(RugHandleContext context, VdsClientSession session) throws Throwable {
        VdsSiteManager siteManager = logic.vdsLogic() == null ? null : logic.vdsLogic().getSiteManager();
        if (siteManager == null) {
            return VdsResponse.error("This server does not accept sites");
        }
        if (context.path().startsWith("sitesecret")) {
            if (session == null) {
                return VdsResponse.unauthorised();
            }
            return VdsResponse.success(new VdsSiteSecretResponse(session.getSite().getAccount().getSiteSecret()));
        }
        if (context.path().startsWith("csr") || context.path().startsWith("users/password")) {
            if (session == null) {
                return VdsResponse.unauthorised();
            }
            if (context.path().startsWith("csr")) {
                return signCsr(unpackPayload(context, VdsSiteCsrAdto.class), session);
            }
            VdsClient.PasswordChange change = unpackPayload(context, VdsClient.PasswordChange.class);
            if (change == null || change.username == null || change.passwordHash == null) {
                return VdsResponse.badRequest("Missing password change");
            }
            return logic.vdsLogic().getReplicationManager().sitePasswordChanged(change.username, change.passwordHash,
                    change.temporaryPassword, change.auditSession, session);
        }
        if (context.path().startsWith("logout")) {
            if (session != null) {
                siteManager.logout(session);
            }
            context.logout();
            return VdsResponse.success();
        }
        VdsClient.Login login = unpackPayload(context, VdsClient.Login.class);
        if (login == null || login.identifier == null || login.password == null) {
            return VdsResponse.badRequest("Missing login");
        }
        try {
            VdsClientSession newSession = siteManager.login(login.identifier,
                    Credentials.forAppUser(login.identifier, login.password.toCharArray()),
                    login.basestationRandomId, login.basestationUuid);
            context.login(new VdsVisit(newSession.getSite().getId()));
            // the session counts as synchronised once logged in; configuration
            // replication then runs over it
            newSession.setSynchronised(true);
            logic.vdsLogic().getReplicationManager().setupClientSession(newSession, login.configVersions);
            return VdsResponse.success(new VdsLoginResponse(Transport.VERSION));
        } catch (VdsSiteAuthenticationException e) {
            LOG.info("Login of site %s refused: %s", login.identifier, e.getReason());
            context.logout();
            return VdsResponse.unauthorised();
        }
    }

    /**
     * Signs the site's request with the signer of its purpose. The footage signing CA and the VMA
     * signing certificate are made from the key specification this server sent the site for it.
     */
    private VdsResponse signCsr(VdsSiteCsrAdto csr, VdsClientSession session) throws Exception {
        if (csr == null || csr.csr == null || csr.purpose == null) {
            return VdsResponse.badRequest("Missing certificate signing request");
        }
        GenerateKeySpecAdto keySpec = csr.purpose.requiresPredefinedKeySpec() ? session.getVmCaKeySpec() : null;
        if (csr.purpose.requiresPredefinedKeySpec() && keySpec == null) {
            return VdsResponse.fail("No key specification was sent to this site for a " + csr.purpose.getDescription());
        }
        try {
            StoredCertificateChain chain = logic.dependencyResolver().getInstanceOf(VdsCsrSignerFactory.class)
                    .create(csr.purpose, session.getSite().getName(), keySpec).sign(csr.csr);
            return VdsResponse.success(logic.certificateLogic().mkCertAdto(chain));
        } catch (VdsCsrSignerException e) {
            LOG.info("Signing a %s for site %s failed: %s", csr.purpose.getDescription(), session.getSite().getName(), e.getMessage());
            return VdsResponse.fail("Cannot sign the " + csr.purpose.getDescription() + ": " + e.getMessage());
        }
    }

    /** The answer to a login: the newest transport version this server reads. */
    public static class VdsLoginResponse {
        private int highestTransportVersion;

        public VdsLoginResponse() {
        }

        public VdsLoginResponse(int highestTransportVersion) {
            this.highestTransportVersion = highestTransportVersion;
        }

        public int getHighestTransportVersion() {
            return highestTransportVersion;
        }
    }

    /** The site account's secret. */
    public static class VdsSiteSecretResponse {
        public byte[] bytes;

        public VdsSiteSecretResponse() {
        }

        public VdsSiteSecretResponse(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public String toString() {
            return "VdsSiteSecretResponse[" + (bytes == null ? "none" : bytes.length + " bytes") + "]";
        }
    }
}
