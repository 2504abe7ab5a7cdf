package com.albenex.pss.manager.model;

/** SKELETON */
public enum SecureProtocolPolicy {
    PROVIDER_DEFAULT;
}
