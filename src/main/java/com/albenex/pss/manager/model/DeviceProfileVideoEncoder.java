package com.albenex.pss.manager.model;

/**
 * The video encoder a device profile records with.
 */
public enum DeviceProfileVideoEncoder {
    H264,
    H265
}
