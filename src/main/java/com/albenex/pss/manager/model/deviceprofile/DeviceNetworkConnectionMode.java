package com.albenex.pss.manager.model.deviceprofile;

/** SKELETON */
public enum DeviceNetworkConnectionMode {
    AUTOMATIC, MANUAL;
}
