package com.albenex.pss.manager.model;

/**
 * The families of devices that share a kind of device profile. Stored by ordinal in
 * device_profile.family, so the order must not change.
 */
public enum DeviceProfileFamily {
    VB,
    VT,
    BW,
    GENERIC,
    VB_400,
    M500,
    V700,
    V500,
    V200,
    M500E,
    SVX;

    /**
     * True for the families whose profiles are configured in the WG way (the M500, V-series and
     * SVX devices).
     */
    public boolean isWgDeviceProfileFamily() {
        switch (this) {
            case M500:
            case M500E:
            case V700:
            case V500:
            case V200:
            case SVX:
                return true;
            default:
                return false;
        }
    }
}
