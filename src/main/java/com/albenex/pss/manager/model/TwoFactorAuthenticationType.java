package com.albenex.pss.manager.model;

/** SKELETON */
public enum TwoFactorAuthenticationType {
    DISABLED, PER_ROLE;
}
