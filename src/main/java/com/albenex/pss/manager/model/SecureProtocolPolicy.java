package com.albenex.pss.manager.model;

/**
 * Which TLS protocol versions secure connections allow.
 */
public enum SecureProtocolPolicy {
    PROVIDER_DEFAULT
}
