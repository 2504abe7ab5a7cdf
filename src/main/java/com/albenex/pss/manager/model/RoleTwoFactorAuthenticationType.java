package com.albenex.pss.manager.model;

/** SKELETON */
public enum RoleTwoFactorAuthenticationType {
    DISABLED, MANDATORY, OPTIONAL;
}
