/*
 * Signals a duplicate registration, a stale version or a scope still in use.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

public class OidcConfigurationConflictException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OidcConfigurationConflictException(String message) {
		super(message);
	}
}
