/*
 * Carries an OIDC scope across the web API, in one of three forms: empty for a request body,
 * copied from an OidcScope entity, or the built-in openid scope made by openid().
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.oidc.configuration.OidcScope;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashSet;
import java.util.Set;

public class OidcScopeAdto {

	public Long id;
	public Long version;
	public String name;
	public String description;
	public boolean enabled;
	public boolean builtIn;

	/** PssPermission database IDs, not Java enum ordinals. */
	@Schema(description = "All listed PssPermission database IDs are required; these are not Java enum ordinals")
	public Set<Integer> permissionIds = new LinkedHashSet<>();

	public OidcScopeAdto() { }

	/**
	 * builtIn is not copied from the entity, so it stays false here; only openid() sets it to
	 * true.
	 */
	public OidcScopeAdto(OidcScope scope) {
		this.id = scope.getId();
		this.version = scope.getVersion();
		this.name = scope.getName();
		this.description = scope.getDescription();
		this.enabled = scope.getEnabled();
		this.permissionIds = new LinkedHashSet<>(scope.getPermissionIds());
	}

	/**
	 * Sets no id, version or permission IDs, so permissionIds stays the empty default set.
	 */
	public static OidcScopeAdto openid() {
		OidcScopeAdto adto = new OidcScopeAdto();
		adto.name = "openid";
		adto.description = "OpenID Connect identity; requires permission to sign in through the provider";
		adto.enabled = true;
		adto.builtIn = true;
		return adto;
	}
}
