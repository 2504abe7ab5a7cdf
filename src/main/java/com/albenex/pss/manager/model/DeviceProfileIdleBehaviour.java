package com.albenex.pss.manager.model;

/**
 * What a device does when idle, as set in a device profile.
 */
public enum DeviceProfileIdleBehaviour {
    STANDBY,
    SHUTDOWN
}
