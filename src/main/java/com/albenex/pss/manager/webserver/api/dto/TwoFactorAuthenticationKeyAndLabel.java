package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the two factor authentication key and label.
 */
public class TwoFactorAuthenticationKeyAndLabel {

    public String authenticationLabel;
    public String authenticationKey;
}
