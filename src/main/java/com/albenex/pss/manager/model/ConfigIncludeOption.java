package com.albenex.pss.manager.model;

/** SKELETON */
public enum ConfigIncludeOption {
    CLEAR, DONTINCLUDE, INCLUDE;
}
