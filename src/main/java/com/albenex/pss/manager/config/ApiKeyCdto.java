package com.albenex.pss.manager.config;

/**
 * The API key that a device uses to call the manager, as it goes into device configuration.
 */
public class ApiKeyCdto {
    /** The key id. */
    public String key;
    /** The secret paired with the key. */
    public String secret;
}
