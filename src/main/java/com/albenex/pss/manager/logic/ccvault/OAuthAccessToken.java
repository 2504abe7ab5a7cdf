package com.albenex.pss.manager.logic.ccvault;

/**
 * An OAuth bearer token from a cloud service with its lifetime: expires_in seconds counted from
 * when the token was received.
 */
public class OAuthAccessToken {
    private final String token;
    private final long expiresAtMillis;

    /**
     * @param expiresInSeconds the token's lifetime as the service gave it (expires_in)
     */
    public OAuthAccessToken(String token, long expiresInSeconds) {
        this.token = token;
        this.expiresAtMillis = System.currentTimeMillis() + expiresInSeconds * 1000L;
    }

    public String getToken() {
        return token;
    }

    public boolean hasExpired() {
        return System.currentTimeMillis() >= expiresAtMillis;
    }

    @Override
    public String toString() {
        // The token itself is a credential and is left out.
        return "access token (expires " + new java.util.Date(expiresAtMillis) + ")";
    }
}
