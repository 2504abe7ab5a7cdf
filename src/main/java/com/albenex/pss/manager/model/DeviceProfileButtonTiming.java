package com.albenex.pss.manager.model;

/**
 * How long device buttons must be held, as set in a device profile.
 */
public enum DeviceProfileButtonTiming {
    NORMAL
}
