/*
 * Signals that no client or scope exists for the requested database id.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

public class OidcConfigurationNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OidcConfigurationNotFoundException(String message) {
		super(message);
	}
}
