package com.albenex.pss.manager.model;

/**
 * Whether two-factor authentication is off or decided per role. Stored by ordinal.
 */
public enum TwoFactorAuthenticationType {
    DISABLED,
    PER_ROLE
}
