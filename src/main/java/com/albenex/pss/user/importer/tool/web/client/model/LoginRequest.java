package com.albenex.pss.user.importer.tool.web.client.model;

/**
 * Body of a password login to the web API (/api/account/login).
 */
public class LoginRequest {

    private String userName;
    private String password;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
