/*
 * Carries the caller-supplied collaborators into the provider. OidcProvider registers one instance
 * as a singleton, and the security configuration takes the client repository, authorization and
 * consent stores, signing keys and scope policy from it. ProviderLoginAuthentication delegates
 * form login to its authentication provider.
 */
package com.albenex.pss.oidc;

import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.util.Objects;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;

/**
* Server-side services needed by the OIDC provider.
*/
public record OidcProviderServices(
    RegisteredClientRepository registeredClientRepository,
    OAuth2AuthorizationService authorizationService,
    OAuth2AuthorizationConsentService authorizationConsentService,
    JWKSource<SecurityContext> jwkSource,
    AuthenticationProvider authenticationProvider,
    OidcScopePolicy scopePolicy )
{
    /**
     * The compact constructor rejects any null component with a NullPointerException naming it, so
     * consumers can call the accessors without null checks.
     */
    public OidcProviderServices
    {
        Objects.requireNonNull( registeredClientRepository, "registeredClientRepository" );
        Objects.requireNonNull( authorizationService, "authorizationService" );
        Objects.requireNonNull( authorizationConsentService, "authorizationConsentService" );
        Objects.requireNonNull( jwkSource, "jwkSource" );
        Objects.requireNonNull( authenticationProvider, "authenticationProvider" );
        Objects.requireNonNull( scopePolicy, "scopePolicy" );
    }
}
