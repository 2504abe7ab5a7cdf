/*
 * Turns an authorization answer into a plain object with public fields, either from four explicit
 * values or by copying from the logic-layer response in from().
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

import com.albenex.pss.manager.logic.calipsa.model.CalipsaAuthResponse;

public class AuthorizationResponseAdto {

    public boolean allowed;
    public String expirationTimestamp;
    public String username;
    public String userID;

    public AuthorizationResponseAdto() {
    }

    public AuthorizationResponseAdto(boolean allowed, String expirationTimestamp, String username, String userID) {
        this.allowed = allowed;
        this.expirationTimestamp = expirationTimestamp;
        this.username = username;
        this.userID = userID;
    }

    /**
     * A denied response leaves expirationTimestamp, username and userID null; an allowed one must
     * carry a non-null expiration timestamp, since the result of its toString() is what gets
     * stored.
     */
    public static AuthorizationResponseAdto from(CalipsaAuthResponse rsp) {
        AuthorizationResponseAdto auth = new AuthorizationResponseAdto();

        auth.allowed = rsp.isAllowed();
        if (auth.allowed) {
            auth.expirationTimestamp = rsp.getExpirationTimestamp().toString();
            auth.username = rsp.getUsername();
            auth.userID = rsp.getUserID();
        }

        return auth;
    }
}
