package com.albenex.pss.manager.model;

/**
 * The video resolution a device profile records at.
 */
public enum DeviceProfileVideoResolution {
    HIGH,
    FULL_HD
}
