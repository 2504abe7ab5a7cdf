package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the auth request.
 */
public class AuthRequestAdto {

    public UserNameAdto impersonateUser;
}
