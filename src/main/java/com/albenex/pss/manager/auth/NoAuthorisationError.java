package com.albenex.pss.manager.auth;

/**
 * Thrown when a call is made without (or with an expired) authorisation.
 */
public class NoAuthorisationError extends Error {
    private static final long serialVersionUID = 1L;

    public NoAuthorisationError(String message) {
        super(message);
    }
}
