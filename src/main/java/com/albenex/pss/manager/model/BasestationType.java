package com.albenex.pss.manager.model;

/** SKELETON */
public enum BasestationType {
    LOCAL, UNKNOWN;
}
