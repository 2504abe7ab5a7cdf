package com.albenex.pss.manager.model;

/**
 * How a device's LED shows charging, as set in a device profile.
 */
public enum DeviceProfileChargingLedBehaviour {
    TRAFFIC_LIGHT
}
