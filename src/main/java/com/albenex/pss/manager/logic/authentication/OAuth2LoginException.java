/*
 * Checked exception carrying the reason an OAuth2 or OIDC login failed, optionally wrapping the
 * underlying cause.
 */
package com.albenex.pss.manager.logic.authentication;

/**
 * Thrown when an OAuth2/OIDC login fails.
 */
public class OAuth2LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    public OAuth2LoginException(String message) {
        super(message);
    }

    public OAuth2LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
