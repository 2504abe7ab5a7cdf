package com.albenex.pss.manager.model;

/**
 * The audio codec a device profile records with.
 */
public enum DeviceProfileAudioCodec {
    AAC,
    PCM
}
