package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileVideoEncoder {
    H264, H265;
}
