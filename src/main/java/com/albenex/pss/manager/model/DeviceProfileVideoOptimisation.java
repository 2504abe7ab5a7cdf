package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileVideoOptimisation {
    BALANCED;
}
