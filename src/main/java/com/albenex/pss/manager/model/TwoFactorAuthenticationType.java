package com.albenex.pss.manager.model;

/**
 * Whether two-factor authentication is off, required of everyone (admins may choose) or decided per role.
 * Stored by ordinal.
 */
public enum TwoFactorAuthenticationType {
    DISABLED,
    MANDATORY,
    PER_ROLE
}
