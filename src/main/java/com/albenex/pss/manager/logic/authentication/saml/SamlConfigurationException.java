/*
 * Checked exception raised when a realm's SAML client or configuration cannot be built; it can
 * wrap a cause.
 */
package com.albenex.pss.manager.logic.authentication.saml;

public class SamlConfigurationException extends Exception {

    private static final long serialVersionUID = -1169043859292856031L;

    public SamlConfigurationException(String message) {
        super(message);
    }

    public SamlConfigurationException(String message, Exception e) {
        super(message, e);
    }
}
