/*
 * Unchecked error raised by the OIDC configuration validator. Because it extends
 * IllegalArgumentException, handlers for that type also catch it.
 */
package com.albenex.pss.oidc.configuration;

public class OidcConfigurationValidationException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public OidcConfigurationValidationException(String message) {
        super(message);
    }

    public OidcConfigurationValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
