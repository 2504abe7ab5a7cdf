/*
 * Unchecked exception for a token with no matching access URL, or a registration URL lacking a
 * self-service profile.
 */
package com.albenex.pss.manager.logic.selfservice;

/**
 * Exception thrown when an access URL is not found or invalid.
 */
public class AccessUrlNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AccessUrlNotFoundException(String message) {
        super(message);
    }
}
