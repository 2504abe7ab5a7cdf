package com.albenex.pss.manager.model;

/**
 * The balance between quality and size a device profile's encoder aims at.
 */
public enum DeviceProfileVideoOptimisation {
    BALANCED
}
