package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the key.
 */
public class KeyAdto {

    public String description;
    public String fingerprint;
    /** The public key in OpenSSH form, sent to devices in their configuration. */
    public String publicKey;
}
