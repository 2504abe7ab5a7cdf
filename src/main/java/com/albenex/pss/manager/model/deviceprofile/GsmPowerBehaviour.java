package com.albenex.pss.manager.model.deviceprofile;

/** SKELETON */
public enum GsmPowerBehaviour {
    ALWAYS_ON, MANUAL;
}
