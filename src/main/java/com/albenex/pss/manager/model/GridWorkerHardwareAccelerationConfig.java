package com.albenex.pss.manager.model;

/** SKELETON */
public enum GridWorkerHardwareAccelerationConfig {
    DISABLED;
}
