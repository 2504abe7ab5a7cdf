package com.albenex.pss.manager.logic.crs.model;

/**
 * The login body sent to a CRS host.
 */
public class CRSUser {
    public final String username;
    public final String password;

    public CRSUser(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
