/*
 * Serves Spring Authorization Server client lookups from the PSS OIDC client table. Both finders
 * open a read-only context, load the client entity and turn it into a fresh RegisteredClient
 * through snapshot. snapshot returns null for missing or disabled clients, so the server treats
 * them as unknown. save always throws, so registrations change only through PSS administration.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.oidc.configuration.OidcClient;
import com.albenex.pss.oidc.configuration.OidcClientAuthenticationMethod;
import com.albenex.pss.oidc.configuration.OidcConfigurationValidator;
import com.albenex.pss.oidc.configuration.OidcScope;

import java.time.Duration;

import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.OAuth2TokenFormat;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.stereotype.Component;

/**
 * Copies PSS OIDC client metadata into Authorization Server registrations
 * and rejects management mutations through the Spring interface.
 */
@Component
public class PssOidcRegisteredClientRepository implements RegisteredClientRepository
{
   private final Logic logic;

   public PssOidcRegisteredClientRepository( Logic logic )
   {
      this.logic = logic;
   }

   /** Clients cannot be saved through this repository. */
   @Override
   public void save( RegisteredClient registeredClient )
   {
      throw new UnsupportedOperationException(
            "OIDC clients must be managed through OIDC administration" );
   }

   /**
    * Returns a snapshot looked up by the numeric database identity.
    */
   @Override
   public RegisteredClient findById( String id )
   {
      // Ids the helper cannot turn into a database id yield null, the same answer as an unknown
      // client, without opening a context.
      final Long databaseId = PssOidcIdentifiers.databaseId( id );
      if( databaseId == null )
         return null;
      try( final PssHibernateThreadContext context = this.logic.getReadOnlyContext() )
      {
         // The snapshot is built inside the try, so every entity field and collection is read
         // while the context is still open.
         return snapshot( context.db.oidcClients.findById( databaseId ) );
      }
   }

   /**
    * Returns a snapshot looked up by the public client identifier.
    */
   @Override
   public RegisteredClient findByClientId( String clientId )
   {
      if( clientId == null || clientId.isBlank() )
         return null;
      try( final PssHibernateThreadContext context = this.logic.getReadOnlyContext() )
      {
         return snapshot( context.db.oidcClients.findByClientId( clientId ) );
      }
   }

   private static RegisteredClient snapshot( OidcClient client )
   {
      // Disabled clients return null before validation, so an invalid but disabled configuration
      // never throws here.
      if( client == null
            || !client.getEnabled() )
         return null;

      // Validate the persisted client configuration before building a registration.
      OidcConfigurationValidator.validateClient( client );

      // The database id becomes the registration id, which is why it must be positive; findById
      // parses the same string back.
      if( client.getId() == null || client.getId() <= 0 )
         throw new IllegalStateException( "An OIDC client must have a persisted identity" );

      // Only the authorization code grant is offered. Any authentication method other than NONE
      // maps to client secret basic, and the stored secret hash is passed as the client secret.
      // PKCE and consent are always required. Codes live two minutes and self-contained access
      // tokens five, and ID tokens are signed with RS256.
      final RegisteredClient.Builder builder = RegisteredClient.withId( client.getId().toString() )
            .clientId( client.getClientId() )
            .clientName( client.getDisplayName() )
            .authorizationGrantType( AuthorizationGrantType.AUTHORIZATION_CODE )
            .clientAuthenticationMethod(
                  client.getAuthenticationMethod() == OidcClientAuthenticationMethod.NONE
                        ? ClientAuthenticationMethod.NONE
                        : ClientAuthenticationMethod.CLIENT_SECRET_BASIC )
            .clientSecret( client.getSecretHash() )
            .redirectUris( uris -> uris.addAll( client.getRedirectUris() ) )
            .postLogoutRedirectUris( uris -> uris.addAll( client.getPostLogoutRedirectUris() ) )
            .scope( "openid" )
            .clientSettings( ClientSettings.builder()
                  .requireProofKey( true )
                  .requireAuthorizationConsent( true )
                  .build() )
            .tokenSettings( TokenSettings.builder()
                  .authorizationCodeTimeToLive( Duration.ofMinutes( 2 ) )
                  .accessTokenTimeToLive( Duration.ofMinutes( 5 ) )
                  .accessTokenFormat( OAuth2TokenFormat.SELF_CONTAINED )
                  .idTokenSignatureAlgorithm( SignatureAlgorithm.RS256 )
                  .build() );
      // Register each enabled client scope in addition to "openid".
      client.getScopes().stream()
            .filter( OidcScope::getEnabled )
            .forEach( scope -> builder.scope( scope.getName() ) );
      // Disabled scopes are skipped; the scopes registered here bound what the client may request,
      // while PssOidcScopePolicy decides per user which of them are released.
      return builder.build();
   }
}
