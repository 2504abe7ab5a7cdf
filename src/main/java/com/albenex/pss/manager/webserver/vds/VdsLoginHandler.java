package com.albenex.pss.manager.webserver.vds;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteAuthenticationException;
import com.albenex.pss.manager.logic.vds.VdsSiteManager;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.rug.RugHandleContext;
import com.albenex.pss.rug.util.Patterns;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.util.regex.Pattern;

/**
 * /vds/login/, /vds/logout/ and /vds/sitesecret/: a site logs in with its account identifier,
 * password and base station ids and gets a session (kept in its web session as a
 * {@link VdsVisit}); logging out ends it; a logged-in site can fetch its account's secret.
 */
public class VdsLoginHandler extends VdsRequestHandler {
    private static final Log LOG = Log.makeLog();

    public static final Pattern[] PATTERNS = Patterns.patterns(
            "^login/$",
            "^logout/$",
            "^sitesecret/$"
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
            // guessed: the session counts as synchronised once logged in; configuration
            // replication then runs over it
            newSession.setSynchronised(true);
            return VdsResponse.success(new VdsLoginResponse(Transport.VERSION));
        } catch (VdsSiteAuthenticationException e) {
            LOG.info("Login of site %s refused: %s", login.identifier, e.getReason());
            context.logout();
            return VdsResponse.unauthorised();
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
