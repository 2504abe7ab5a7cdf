/*
 * Wraps another client repository and admits only clients that match one narrow profile. The
 * profile is the authorization code grant alone with PKCE required, self-contained access tokens,
 * RS256 ID tokens, no certificate-bound tokens and no offline_access scope. The client must also
 * use either client_secret_basic alone or no client authentication. Saving any other client throws
 * invalid_client before the delegate is called. Looking one up returns null, so callers treat it
 * as absent.
 */
package com.albenex.pss.oidc;

import java.util.Set;

import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat;

final class RestrictedClients implements RegisteredClientRepository {

    private final RegisteredClientRepository delegate;

    RestrictedClients(RegisteredClientRepository delegate) {
        this.delegate = delegate;
    }

    @Override
    public void save(RegisteredClient client) {
        if (!isSupported(client)) {
            // A null client also ends up here, because isSupported is false for null, so the
            // delegate never receives one.
            throw new OAuth2AuthenticationException("invalid_client");
        }
        this.delegate.save(client);
    }

    @Override
    public RegisteredClient findById(String id) {
        RegisteredClient client = this.delegate.findById(id);
        // A missing client (null from the delegate) and a stored client that no longer fits the
        // profile give the same null result.
        return isSupported(client) ? client : null;
    }

    @Override
    public RegisteredClient findByClientId(String clientId) {
        RegisteredClient client = this.delegate.findByClientId(clientId);
        return isSupported(client) ? client : null;
    }

    private static boolean isSupported(RegisteredClient client) {
        return client != null
                && Set.of(AuthorizationGrantType.AUTHORIZATION_CODE).equals(client.getAuthorizationGrantTypes())
                && client.getClientSettings().isRequireProofKey()
                && OAuth2TokenFormat.SELF_CONTAINED.equals(client.getTokenSettings().getAccessTokenFormat())
                && SignatureAlgorithm.RS256.equals(client.getTokenSettings().getIdTokenSignatureAlgorithm())
                && !client.getTokenSettings().isX509CertificateBoundAccessTokens()
                && !client.getScopes().contains("offline_access")
                && (Set.of(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                        .equals(client.getClientAuthenticationMethods())
                        || Set.of(ClientAuthenticationMethod.NONE).equals(client.getClientAuthenticationMethods()));
    }
}
