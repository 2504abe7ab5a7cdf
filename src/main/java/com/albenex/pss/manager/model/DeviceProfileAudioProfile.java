package com.albenex.pss.manager.model;

/**
 * The audio tuning a device profile uses.
 */
public enum DeviceProfileAudioProfile {
    INDOOR,
    OUTDOOR
}
