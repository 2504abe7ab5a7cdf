package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileFamily {
    BW, GENERIC, M500, M500E, SVX, V200, V500, V700, VB, VB_400, VT;
}
