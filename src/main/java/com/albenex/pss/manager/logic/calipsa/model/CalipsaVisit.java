package com.albenex.pss.manager.logic.calipsa.model;

import java.time.Instant;
import java.util.UUID;

/**
 * A web session's access to the Calipsa web application: a random token handed to the Calipsa
 * pages in the project URL, which the service checks back with this server, and its expiry.
 */
public class CalipsaVisit {
    private final String token;
    private final String username;
    private final String userId;
    private final Instant expires;

    public CalipsaVisit(String username, String userId, Instant expires) {
        this.token = UUID.randomUUID().toString();
        this.username = username;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public Instant getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return expires != null && Instant.now().isAfter(expires);
    }

    public CalipsaAuthResponse toAuthResponse() {
        return isExpired() ? CalipsaAuthResponse.denied() : new CalipsaAuthResponse(true, expires, username, userId);
    }
}
