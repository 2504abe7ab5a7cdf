package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the two factor authentication.
 */
public class TwoFactorAuthenticationAdto {

    public String authenticationKey;
    public boolean canUserDisableTfa;
    public boolean canUserViewTfaDetails;
    public boolean isUserReplicated;
    public String authenticationCode;
}
