/*
 * Unchecked exception with a fixed message about a concurrent change to an authorization.
 */
package com.albenex.pss.oidc.persistence;

public class OidcStorageConflictException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OidcStorageConflictException() {
        super("OIDC authorization was concurrently changed");
    }
}
