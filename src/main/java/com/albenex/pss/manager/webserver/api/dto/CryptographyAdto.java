package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the cryptography settings.
 */
public class CryptographyAdto {

    public boolean enabledFips;
}
