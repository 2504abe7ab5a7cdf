package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the change password request.
 */
public class ChangePasswordRequestAdto {

    public String newPassword;
    public String currentPassword;
}
