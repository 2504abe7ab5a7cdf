package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileVideoResolution {
    FULL_HD, HIGH;
}
