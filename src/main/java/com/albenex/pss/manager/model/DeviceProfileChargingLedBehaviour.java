package com.albenex.pss.manager.model;

/** SKELETON */
public enum DeviceProfileChargingLedBehaviour {
    TRAFFIC_LIGHT;
}
