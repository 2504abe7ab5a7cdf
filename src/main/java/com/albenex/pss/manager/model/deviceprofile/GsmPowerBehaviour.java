package com.albenex.pss.manager.model.deviceprofile;

/**
 * Whether a device's mobile radio is always on or switched by the user.
 */
public enum GsmPowerBehaviour {
    ALWAYS_ON,
    MANUAL
}
