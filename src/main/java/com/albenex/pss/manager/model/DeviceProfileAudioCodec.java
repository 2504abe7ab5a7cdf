package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileAudioCodec {
    AAC, PCM;
}
