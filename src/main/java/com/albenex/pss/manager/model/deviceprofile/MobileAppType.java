package com.albenex.pss.manager.model.deviceprofile;

/**
 * The mobile app a device works with, if any.
 */
public enum MobileAppType {
    NONE,
    COMPANION_APP,
    SMART_CONTROL,
    SMART_CONTROL_2
}
