package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileButtonTiming {
    NORMAL;
}
