/*
 * Starts an SP-initiated SAML login. buildAuthnRedirectUrl first records the realm id in the
 * session under SESSION_KEY_REALM_ID. It then asks the realm's pac4j SAML2Client for a redirection
 * action and returns that action's location URL for the browser to follow.
 */
package com.albenex.pss.manager.logic.authentication.saml;

import com.albenex.pss.util.Log;

import java.util.Optional;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.exception.http.RedirectionAction;
import org.pac4j.core.exception.http.WithLocationAction;
import org.pac4j.saml.client.SAML2Client;

/**
 * Builds SP-initiated SAML authentication redirect URLs.
 * <p>
 * Stores the realm id in the session store before delegating to pac4j.
 *
 */
public class SamlAuthnRedirectHandler {

    /**
     * Session attribute key under which the realm id is stored for the duration of a SAML flow.
     */
    public static final String SESSION_KEY_REALM_ID = "saml.realmId";

    private static final Log LOG = Log.makeLog();

    private final SamlLogic samlLogic;
    private final SamlPropertyProvider samlPropertyProvider;

    public SamlAuthnRedirectHandler(SamlLogic samlLogic, SamlPropertyProvider samlPropertyProvider) {
        this.samlLogic = samlLogic;
        this.samlPropertyProvider = samlPropertyProvider;
    }

    public String buildAuthnRedirectUrl(CallContext callContext, String realmId) throws SamlConfigurationException {
        // The realm properties are read here only for the log line; SamlLogic applies the same
        // values when it builds the client.
        final SamlRealmProperties properties = samlPropertyProvider.get(realmId);
        LOG.info("SAML SP-initiated login: entityId=%s acsUrl=%s realmId=%s", properties.entityId(), properties.acsUrl(), realmId);

        // The realm id is written before getRedirectionAction, so the session already holds it
        // when the redirect is built.
        callContext.sessionStore().set(callContext.webContext(), SESSION_KEY_REALM_ID, realmId);

        final SAML2Client client = samlLogic.getClient(realmId);
        final Optional<RedirectionAction> actionOpt = client.getRedirectionAction(callContext);

        final RedirectionAction action = actionOpt.orElseThrow(() ->
                new IllegalStateException("pac4j returned no redirect action for SAML login"));

        // A URL can only come from an action that carries a location; any other action type fails
        // with IllegalStateException.
        if (action instanceof WithLocationAction locationAction) {
            return locationAction.getLocation();
        } else {
            throw new IllegalStateException("Unexpected redirect action type from pac4j: " + action);
        }
    }
}
