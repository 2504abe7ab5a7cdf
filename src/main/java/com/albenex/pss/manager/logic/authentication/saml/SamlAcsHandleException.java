/*
 * Checked exception thrown when a SAML assertion consumer response cannot become a login, with an
 * optional cause.
 */
package com.albenex.pss.manager.logic.authentication.saml;

public class SamlAcsHandleException extends Exception {

    private static final long serialVersionUID = -4592183405043852436L;

    public SamlAcsHandleException(String message) {
        super(message);
    }

    public SamlAcsHandleException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
