/*
 * Defines the Spring Security setup for the provider: beans that adapt the caller's services
 * (client repository wrapper, signing source, issuer-pinned settings, JWT decoder) and two ordered
 * filter chains. The first chain matches only authorization-server endpoints, enforces
 * authorization code with S256 PKCE, builds JWTs whose type and audience depend on the token kind,
 * trims the advertised metadata and serves subject-only UserInfo. The second chain takes
 * everything else and allows only the form login that /authorize redirects to. Authorization
 * requests, issued tokens and UserInfo calls all pass through checkPolicy, so a disabled account
 * or withdrawn scope takes effect at the next such step.
 */
package com.albenex.pss.oidc;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.DefaultJOSEObjectTypeVerifier;
import com.nimbusds.jose.proc.SecurityContext;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.oauth2.server.authorization.OAuth2AuthorizationServerConfigurer;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtIssuerValidator;
import org.springframework.security.oauth2.jwt.JwtTypeValidator;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationException;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationProvider;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationToken;
import org.springframework.security.oauth2.server.authorization.authentication.OAuth2AuthorizationCodeRequestAuthenticationValidator;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.token.JwtGenerator;
import org.springframework.security.oauth2.server.authorization.web.authentication.OAuth2AuthorizationCodeAuthenticationConverter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
* Configures the two filter chains serving /oidc: an OAuth2
* Authorization Server chain and a thin Login chain
*/
@Configuration( proxyBeanMethods = false )
@EnableWebSecurity
class OidcSecurityConfiguration
{
    /**
     * SessionRegistryImpl listens for the session events that HttpSessionEventPublisher, added in
     * OidcProvider, publishes from the servlet container.
     */
    @Bean
    SessionRegistry sessionRegistry()
    {
        return new SessionRegistryImpl();
    }

    /** Wraps the supplied client repository to restrict the registered clients. */
    @Bean
    RegisteredClientRepository registeredClientRepository( OidcProviderServices services )
    {
        // This wrapped repository, not the raw one, is what protocolChain hands to the
        // authorization server and uses for UserInfo client lookups.
        return new RestrictedClients( services.registeredClientRepository() );
    }

    /** Exposes the managed signing source without taking responsibility for closing it. */
    @Bean( destroyMethod = "" )
    JWKSource<SecurityContext> jwkSource( OidcProviderServices services )
    {
        return services.jwkSource();
    }

    /** Pins the public issuer-relative endpoints instead of deriving them from the request. */
    @Bean
    AuthorizationServerSettings authorizationServerSettings( URI oidcIssuer )
    {
        // The endpoint paths are relative to the /oidc context and to the issuer, whose path
        // validateIssuer fixes as /oidc, so /authorize is reached as /oidc/authorize.
        return AuthorizationServerSettings.builder()
            .issuer( oidcIssuer.toString() )
            .authorizationEndpoint( "/authorize" )
            .tokenEndpoint( "/token" )
            .jwkSetEndpoint( "/jwks" )
            .oidcUserInfoEndpoint( "/userinfo" )
            .tokenRevocationEndpoint( "/revoke" )
            .tokenIntrospectionEndpoint( "/introspect" )
            .oidcLogoutEndpoint( "/logout" )
            .build();
    }

    /** Accepts access-token and ordinary JWT profiles, but only our configured issuer. */
    @Bean
    JwtDecoder jwtDecoder( JWKSource<SecurityContext> jwkSource, URI oidcIssuer )
    {
        // The type verifier rejects any token whose typ header is neither JWT nor at+jwt,
        // including one with no typ header at all.
        NimbusJwtDecoder decoder = NimbusJwtDecoder
            .withJwkSource( jwkSource )
            .jwtProcessorCustomizer( processor -> processor.setJWSTypeVerifier(
                new DefaultJOSEObjectTypeVerifier<SecurityContext>(
                    new JOSEObjectType( "JWT" ), new JOSEObjectType( "at+jwt" ) ) ) )
            .build();

        // Exact-issuer and typ checks are added to the default timestamp validation. Tokens from
        // protocolChain pass, because its customizer sets typ to at+jwt for access tokens and JWT
        // otherwise, and the issuer comes from the same oidcIssuer.
        decoder.setJwtValidator( JwtValidators.createDefaultWithValidators(
            List.of(
                new JwtIssuerValidator( oidcIssuer.toString() ),
                new JwtTypeValidator( "JWT", "at+jwt" ) ) ) );
        return decoder;
    }

    /**
     * Order 1 puts this chain ahead of loginChain, so requests its endpoint matcher accepts never
     * reach the login chain.
     */
    @Bean
    @Order( 1 )
    SecurityFilterChain protocolChain( HttpSecurity http, OidcProviderServices services, RegisteredClientRepository registeredClientRepository, AuthorizationServerSettings authorizationServerSettings, JWKSource<SecurityContext> jwkSource ) throws Exception
    {
        OidcScopePolicy policy = services.scopePolicy();
        // Tokens are signed with keys from the caller's JWK source, and the customizer below runs
        // for each JWT this generator produces.
        JwtGenerator tokenGenerator = new JwtGenerator( new NimbusJwtEncoder( jwkSource ) );

        // Re-checks the policy for every token and sets its type and audience by token kind.
        tokenGenerator.setJwtCustomizer( context ->
        {
            String userName = context.getPrincipal().getName();
            String clientId = context.getRegisteredClient().getClientId();
            // Authorized scopes are re-checked against current entitlements, so a scope withdrawn
            // after consent makes issuance fail with invalid_scope.
            checkPolicy( policy, userName, clientId, context.getAuthorizedScopes() );

            // Example: for client app whose policy audience is api, the access token gets typ
            // at+jwt, aud [api] and client_id app. Its ID token gets typ JWT and aud [app].
            if ( OAuth2TokenType.ACCESS_TOKEN.equals( context.getTokenType() ) )
            {
                String audience = policy.audience( clientId );
                // An audience equal to the client id is refused, so an access token's aud can
                // never match an ID token's, which is always the client id.
                if ( audience == null || audience.isBlank() || audience.equals( clientId ) )
                {
                    throw new OAuth2AuthenticationException( new OAuth2Error( "invalid_target" ) );
                }
                context.getJwsHeader().type( "at+jwt" );
                context.getClaims()
                    .audience( List.of( audience ) )
                    .claim( "client_id", clientId );
            }
            else
            {
                context.getJwsHeader().type( "JWT" );
                context.getClaims().audience( List.of( clientId ) );
            }
        } );

        /*
        * Defines the Spring Authorization Server endpoints, token generation and provider metadata restrictions.
        */
        OAuth2AuthorizationServerConfigurer authorizationServer = new OAuth2AuthorizationServerConfigurer();
        // The security matcher limits this chain to the authorization-server endpoints. Any other
        // path, /login included, falls through to loginChain.
        http
            .securityMatcher( authorizationServer.getEndpointsMatcher() )
            .with( authorizationServer, configurer -> configurer
                .registeredClientRepository( registeredClientRepository )
                .authorizationService( services.authorizationService() )
                .authorizationConsentService( services.authorizationConsentService() )
                .authorizationServerSettings( authorizationServerSettings )
                .tokenGenerator( tokenGenerator )
                /*
                * Requires S256 PKCE and, once the user is authenticated, re-checks the account and the
                * requested scopes against the policy.
                */
                .authorizationEndpoint( endpoint -> endpoint
                    .authenticationProviders( providers -> providers.forEach( provider ->
                    {
                        // Only the code-request provider gets the extra validator. The default
                        // validator's checks run first, and validateAuthorization runs after them.
                        if ( provider instanceof OAuth2AuthorizationCodeRequestAuthenticationProvider codeProvider )
                        {
                            codeProvider.setAuthenticationValidator(
                                new OAuth2AuthorizationCodeRequestAuthenticationValidator()
                                    .andThen( context -> validateAuthorization(
                                        ( OAuth2AuthorizationCodeRequestAuthenticationToken ) context.getAuthentication(),
                                        policy ) ) );
                        }
                    } ) ) )
                /*
                * Keeps only the authorization-code token request converter and provider, so no other grant
                * type is accepted at the token endpoint.
                */
                .tokenEndpoint( endpoint -> endpoint
                    .accessTokenRequestConverters( converters -> converters.removeIf(
                        converter -> !( converter instanceof OAuth2AuthorizationCodeAuthenticationConverter ) ) )
                    .authenticationProviders( providers -> providers.removeIf(
                        provider -> !( provider instanceof OAuth2AuthorizationCodeAuthenticationProvider ) ) )
                    )
                .authorizationServerMetadataEndpoint( endpoint -> endpoint
                    .authorizationServerMetadataCustomizer( metadata -> metadata.claims( OidcSecurityConfiguration::restrictMetadata ) ) )
                /*
                * Returns subject-only UserInfo after re-checking the account and the token scopes against the policy.
                */
                .oidc( oidc -> oidc
                    .providerConfigurationEndpoint( endpoint -> endpoint
                        .providerConfigurationCustomizer( configuration -> configuration.claims( OidcSecurityConfiguration::restrictMetadata ) ) )
                    .userInfoEndpoint( endpoint -> endpoint
                        .userInfoMapper( context ->
                        {
                            // The client is looked up by its internal registration id through the
                            // wrapped repository. If the client is no longer found, the token is
                            // refused here.
                            OAuth2Authorization authorization = context.getAuthorization();
                            RegisteredClient client = registeredClientRepository.findById( authorization.getRegisteredClientId() );
                            if ( client == null )
                            {
                                throw new OAuth2AuthenticationException( new OAuth2Error( "invalid_token" ) );
                            }
                            try
                            {
                                checkPolicy( policy, authorization.getPrincipalName(), client.getClientId(), context.getAccessToken().getScopes() );
                            }
                            catch ( OAuth2AuthenticationException disabled )
                            {
                                // Both access_denied and invalid_scope from checkPolicy are
                                // reported as invalid_token, so a UserInfo caller cannot tell a
                                // disabled account from a withdrawn scope.
                                throw new OAuth2AuthenticationException( new OAuth2Error( "invalid_token" ) );
                            }
                            // Only sub is returned, whatever scopes the token holds.
                            return new OidcUserInfo( Map.of( "sub", authorization.getPrincipalName() ) );
                        } ) ) )
                )
            .authorizeHttpRequests( authorize -> authorize.anyRequest().authenticated() )
            /*
            * Sends an unauthenticated browser at /authorize to the login page.
            */
            .exceptionHandling( exceptions -> exceptions
                .defaultAuthenticationEntryPointFor(
                    new LoginUrlAuthenticationEntryPoint( "/login" ),
                    PathPatternRequestMatcher.withDefaults().matcher( "/authorize" ) ) );

        return http.build();
    }

    @Bean
    @Order( 2 )
    SecurityFilterChain loginChain( HttpSecurity http, OidcProviderServices services ) throws Exception
    {
        // This chain has no security matcher, so it takes every request protocolChain did not.
        // Only /login is open and everything else is denied. Form-login defaults serve the login
        // page and process its POST through ProviderLoginAuthentication. Logout is disabled here
        // because the /logout endpoint is configured in the authorization server settings.
        http
            .authenticationProvider( new ProviderLoginAuthentication( services ) )
            .authorizeHttpRequests( authorize -> authorize.requestMatchers( "/login" ).permitAll().anyRequest().denyAll() )
            .formLogin( Customizer.withDefaults() )
            .logout( logout -> logout.disable() );
        return http.build();
    }

    /** Limits the advertised metadata to the grants, methods and scopes this provider supports. */
    private static void restrictMetadata( Map< String, Object > metadata )
    {
        // Values are overwritten, not merged, in both the OAuth metadata and the OIDC provider
        // configuration. For example, grant_types_supported becomes only authorization_code,
        // matching the trimmed token endpoint.
        metadata.put( "grant_types_supported", List.of( "authorization_code" ) );
        metadata.put( "response_types_supported", List.of( "code" ) );
        metadata.put( "token_endpoint_auth_methods_supported", List.of( "client_secret_basic", "none" ) );
        metadata.put( "revocation_endpoint_auth_methods_supported", List.of( "client_secret_basic" ) );
        metadata.put( "introspection_endpoint_auth_methods_supported", List.of( "client_secret_basic" ) );
        metadata.put( "code_challenge_methods_supported", List.of( "S256" ) );
        metadata.put( "scopes_supported", List.of( "openid" ) );
        metadata.put( "tls_client_certificate_bound_access_tokens", false );
        // The DPoP algorithms key is removed rather than set, so it is absent from both documents.
        metadata.remove( "dpop_signing_alg_values_supported" );
    }

    /**
    * Requires an S256 PKCE challenge of 43 base64url characters and, when the user is already
    * authenticated, checks the policy for the requested client and scopes.
    */
    private static void validateAuthorization( OAuth2AuthorizationCodeRequestAuthenticationToken authentication, OidcScopePolicy policy )
    {
        // A SHA-256 digest is 32 bytes, which base64url-encodes without padding to 43 characters.
        // The pattern therefore accepts exactly that length and rejects the plain method, padding,
        // and longer or shorter values.
        if ( !"S256".equals( authentication.getAdditionalParameters().get( "code_challenge_method" ) )
            || !( authentication.getAdditionalParameters().get( "code_challenge" ) instanceof String challenge )
            || !challenge.matches( "[A-Za-z0-9_-]{43}" ) )
        {
            throw new OAuth2AuthorizationCodeRequestAuthenticationException(
                new OAuth2Error( "invalid_request", "S256 PKCE is required", null ),
                authentication );
        }

        // At the authorization endpoint the principal may be anonymous before login. The policy is
        // consulted only once a real, authenticated user is present.
        Authentication principal = ( Authentication ) authentication.getPrincipal();
        if ( principal != null && principal.isAuthenticated() && !( principal instanceof AnonymousAuthenticationToken ) )
        {
            try
            {
                checkPolicy( policy, principal.getName(), authentication.getClientId(), authentication.getScopes() );
            }
            catch ( OAuth2AuthenticationException violation )
            {
                // The error is rewrapped with the request token so it is handled as an
                // authorization-request failure while keeping the policy's error code.
                throw new OAuth2AuthorizationCodeRequestAuthenticationException( violation.getError(), authentication );
            }
        }
    }

    private static void checkPolicy( OidcScopePolicy policy, String userName, String clientId, Set<String> scopes )
    {
        // A null or blank name fails as access_denied before the policy is asked about the
        // account.
        if ( userName == null || userName.isBlank() || !policy.isAccountEnabled( userName ) )
        {
            throw new OAuth2AuthenticationException( new OAuth2Error( "access_denied" ) );
        }
        Set< String > allowed = policy.allowedScopes( userName, clientId );
        // Requested scopes must be a subset of the allowed ones. With allowed {openid}, a request
        // for {openid} passes and {openid, profile} fails with invalid_scope. An empty request
        // passes whenever allowed is non-null.
        if ( allowed == null || !allowed.containsAll( scopes ) )
        {
            throw new OAuth2AuthenticationException( new OAuth2Error( "invalid_scope" ) );
        }
    }
}
