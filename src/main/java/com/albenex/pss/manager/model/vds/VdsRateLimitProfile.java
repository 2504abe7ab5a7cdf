package com.albenex.pss.manager.model.vds;

/** SKELETON */
public class VdsRateLimitProfile {
    public static class Entry {
    }
}
