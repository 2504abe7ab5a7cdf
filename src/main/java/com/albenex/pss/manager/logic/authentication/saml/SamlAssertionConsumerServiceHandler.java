/*
 * Turns a SAML response posted to the assertion consumer service into an application login. handle
 * gets the realm's cached SAML2Client from SamlLogic, reads credentials from the call context, and
 * has the client's authenticator validate them. The validated result must be SAML2 credentials,
 * whose name ID then becomes the username passed to SamlLoginDelegate. Every failure along this
 * path, including configuration and login errors, is rethrown as SamlAcsHandleException, so
 * callers catch a single checked type.
 */
package com.albenex.pss.manager.logic.authentication.saml;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.delegate.SamlLoginDelegate;
import com.albenex.pss.util.Log;

import java.util.Optional;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.saml.client.SAML2Client;
import org.pac4j.saml.credentials.SAML2AuthenticationCredentials;
import org.springframework.stereotype.Component;

/**
 * Handles SAML Assertion Consumer Service (ACS) responses from the Identity Provider.
 * <p>
 * This handler is responsible for:
 * <ul>
 *   <li>Validating SAML responses received via HTTP POST binding</li>
 *   <li>Extracting user credentials from validated SAML assertions</li>
 *   <li>Authenticating users based on SAML attributes</li>
 * </ul>
 *
 */
@Component
public class SamlAssertionConsumerServiceHandler {

    private final static Log LOG = Log.makeLog();

    private final Logic logic;
    private final PssServerListenerSet listeners;

    /**
     * Logic and listeners are kept so that each login can build its own SamlLoginDelegate.
     */
    public SamlAssertionConsumerServiceHandler(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
    }

    public AuthenticateResult handle(CallContext callContext, RealmSettings realmSettings, String clientName, UiBundle.Accessor clientBundle) throws SamlAcsHandleException {
        final String realmId = realmSettings.identifier;
        final SAML2Client samlClient;
        try {
            samlClient = logic.samlLogic().getClient(realmId);
        } catch (SamlConfigurationException e) {
            throw new SamlAcsHandleException("Failed to get SAML Client", e);
        }

        // Reading and validating are separate pac4j steps: getCredentials only extracts the
        // response from the request, and validate then checks it. An empty Optional at either step
        // aborts the login.
        final Optional<Credentials> maybeCredentials = samlClient.getCredentials(callContext);
        if (maybeCredentials.isEmpty()) {
            throw new SamlAcsHandleException("No credentials in call context");
        }

        final Credentials credentials = maybeCredentials.get();
        final Optional<Credentials> maybeValidatedCredentials = samlClient.getAuthenticator().validate(callContext, credentials);
        if (maybeValidatedCredentials.isEmpty()) {
            throw new SamlAcsHandleException("Credentials could not be validated: " + credentials);
        }

        final Credentials validatedCredentials = maybeValidatedCredentials.get();
        // Only SAML2AuthenticationCredentials carry the name ID and attributes that the login
        // needs; any other credentials type is rejected.
        if (validatedCredentials instanceof final SAML2AuthenticationCredentials samlCredentials) {
            return handleValidatedSamlCredentials(samlCredentials, realmSettings, clientName, clientBundle);
        } else {
            throw new SamlAcsHandleException("Unrecognised credentials: " + validatedCredentials);
        }
    }

    private AuthenticateResult handleValidatedSamlCredentials(SAML2AuthenticationCredentials credentials, RealmSettings realmSettings, String clientName, UiBundle.Accessor clientBundle) throws SamlAcsHandleException {
        final SAML2AuthenticationCredentials.SAMLNameID nameId = credentials.getNameId();
        if (nameId == null) {
            throw new SamlAcsHandleException("Missing name ID in SAML credentials");
        }

        // The name ID value, not any attribute, is used as the application username from here on.
        final String nameIdValue = nameId.getValue();

        LOG.trace("SAML login: nameId=%s attributes=%s", nameIdValue, credentials.getAttributes());

        return processSsoLogin(nameIdValue, credentials, realmSettings, clientName, clientBundle);
    }

    private AuthenticateResult processSsoLogin(String username, SAML2AuthenticationCredentials saml2Credentials, RealmSettings realmSettings, String clientName, UiBundle.Accessor clientBundle) throws SamlAcsHandleException {
        // The app-user identity is built from the name ID alone; the other constructor arguments
        // are fixed as null and false.
        final AuthenticateCredentials authCreds = new AuthenticateCredentials(com.albenex.pss.manager.auth.Credentials.forAppUser(username), null, false, false);
        try {
            return new SamlLoginDelegate(logic, listeners).loginUser(new SamlLoginDelegate.LoginParams(authCreds, saml2Credentials, realmSettings, clientName, PssPermission.LOGIN_MANAGER_WEBSITE_SSO, "/", false, clientBundle));
        } catch (PssLoginException e) {
            // The stack trace is logged here but not chained into the new exception, so callers
            // only see the message with the username.
            LOG.error(e, "SAML login failed for nameId=%s", username);
            throw new SamlAcsHandleException("Failed to login SSO user: " + username);
        }
    }
}
