/*
 * Carries an OIDC client's settings across the web API. It is either built empty for a request
 * body or copied from an OidcClient entity, with the entity's URI sets copied into new
 * insertion-ordered sets.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.oidc.configuration.OidcClient;
import com.albenex.pss.oidc.configuration.OidcClientAuthenticationMethod;
import com.albenex.pss.oidc.configuration.OidcScope;

import java.util.LinkedHashSet;
import java.util.Set;

public class OidcClientAdto {

	public Long id;
	public Long version;
	public String clientId;
	public String displayName;
	public boolean enabled;
	public OidcClientAuthenticationMethod authenticationMethod;
	public Set<String> redirectUris = new LinkedHashSet<>();
	public Set<String> postLogoutRedirectUris = new LinkedHashSet<>();
	public String audience;
	/**
	 * Field initializers run before either constructor body, so both constructors start with
	 * "openid" first. The entity constructor appends the sorted scope names after it, and a
	 * repeated "openid" is dropped by the set. Example: scopes profile and email give [openid,
	 * email, profile].
	 */
	public Set<String> scopes = new LinkedHashSet<>(Set.of("openid"));

	public OidcClientAdto() { }

	public OidcClientAdto(OidcClient client) {
		this.id = client.getId();
		this.version = client.getVersion();
		this.clientId = client.getClientId();
		this.displayName = client.getDisplayName();
		this.enabled = client.getEnabled();
		this.authenticationMethod = client.getAuthenticationMethod();
		this.redirectUris = new LinkedHashSet<>(client.getRedirectUris());
		this.postLogoutRedirectUris = new LinkedHashSet<>(client.getPostLogoutRedirectUris());
		this.audience = client.getAudience();
		this.scopes.addAll(client.getScopes().stream()
				.map(OidcScope::getName)
				.sorted()
				.toList());
	}
}
