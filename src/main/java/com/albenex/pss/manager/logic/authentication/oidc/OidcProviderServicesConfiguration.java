/*
 * Wires the persistent OIDC provider services as lazy Spring beans, so none is built until first
 * requested. The store reads through Logic and the payload cipher wraps Logic's key encryptor.
 * Both feed the authorization and consent services, and the authorization service also receives
 * the registered-client repository. oidcProviderServices gathers clients, authorizations,
 * consents, the JWK source, the user authentication provider and the scope policy into one bean
 * named by PROVIDER_SERVICES_BEAN.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.oidc.OidcProviderServices;
import com.albenex.pss.oidc.persistence.OidcPayloadCipher;
import com.albenex.pss.oidc.persistence.OidcStore;
import com.albenex.pss.oidc.persistence.PersistentOidcAuthorizationConsentService;
import com.albenex.pss.oidc.persistence.PersistentOidcAuthorizationService;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;

/**
 * With proxyBeanMethods=false the bean methods are not intercepted, so dependencies must arrive as
 * method parameters rather than through direct calls between these methods.
 */
@Configuration(proxyBeanMethods = false)
public class OidcProviderServicesConfiguration {

	/**
	 * Name given to the oidcProviderServices bean.
	 */
	public static final String PROVIDER_SERVICES_BEAN = "oidcProviderServices";

	@Bean
	@Lazy
	public OidcStore oidcStore(Logic logic) {
		return new PssOidcStore(logic);
	}

	@Bean
	@Lazy
	public OidcPayloadCipher oidcPayloadCipher(Logic logic) {
		return new PssOidcPayloadCipher(logic.getKeyEncryptor());
	}

	@Bean
	@Lazy
	public OAuth2AuthorizationService oidcAuthorizationService(OidcStore store, OidcPayloadCipher cipher,
			PssOidcRegisteredClientRepository clients) {
		return new PersistentOidcAuthorizationService(store, cipher, clients);
	}

	@Bean
	@Lazy
	public OAuth2AuthorizationConsentService oidcAuthorizationConsentService(OidcStore store,
			OidcPayloadCipher cipher) {
		return new PersistentOidcAuthorizationConsentService(store, cipher);
	}

	@Bean(name = PROVIDER_SERVICES_BEAN)
	@Lazy
	public OidcProviderServices oidcProviderServices(PssOidcRegisteredClientRepository clients,
			OAuth2AuthorizationService authorizations, OAuth2AuthorizationConsentService consents,
			JWKSource<SecurityContext> keys, PssOidcAuthenticationProvider authentication,
			PssOidcScopePolicy scopes) {
		return new OidcProviderServices(clients, authorizations, consents, keys, authentication, scopes);
	}
}
