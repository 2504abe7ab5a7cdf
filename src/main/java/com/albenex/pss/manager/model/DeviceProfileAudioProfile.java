package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileAudioProfile {
    INDOOR, OUTDOOR;
}
