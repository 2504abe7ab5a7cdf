package com.albenex.pss.manager.model;

/**
 * Whether a grid worker uses hardware acceleration for exports.
 */
public enum GridWorkerHardwareAccelerationConfig {
    DISABLED
}
