package com.albenex.pss.manager.model;

/**
 * Whether users of a role use two-factor authentication. Stored by ordinal.
 */
public enum RoleTwoFactorAuthenticationType {
    DISABLED,
    OPTIONAL,
    MANDATORY
}
