package com.albenex.pss.manager.model.deviceprofile;

/** SKELETON */
public enum MobileAppType {
    COMPANION_APP, NONE, SMART_CONTROL, SMART_CONTROL_2;
}
