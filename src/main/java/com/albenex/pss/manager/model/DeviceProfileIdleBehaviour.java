package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileIdleBehaviour {
    SHUTDOWN, STANDBY;
}
