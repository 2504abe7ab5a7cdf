/*
 * Immutable answer to whether a Calipsa visit may work on this server's projects; denied() leaves
 * expiry, username and user id null, so they hold values only when isAllowed() is true.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import java.time.Instant;

/**
 * Whether a user of the Calipsa web application may work on this server's projects, and until
 * when.
 */
public class CalipsaAuthResponse {
    private final boolean allowed;
    private final Instant expirationTimestamp;
    private final String username;
    private final String userID;

    public CalipsaAuthResponse(boolean allowed, Instant expirationTimestamp, String username, String userID) {
        this.allowed = allowed;
        this.expirationTimestamp = expirationTimestamp;
        this.username = username;
        this.userID = userID;
    }

    /**
     * Used for an expired visit, so callers get a refusal object rather than null.
     */
    public static CalipsaAuthResponse denied() {
        return new CalipsaAuthResponse(false, null, null, null);
    }

    public boolean isAllowed() {
        return allowed;
    }

    public Instant getExpirationTimestamp() {
        return expirationTimestamp;
    }

    public String getUsername() {
        return username;
    }

    public String getUserID() {
        return userID;
    }
}
