package com.albenex.pss.manager.model.deviceprofile;

/**
 * How a device connects to its companion app.
 */
public enum CompanionAppConnectionMethod {
    BLUETOOTH,
    WIFI,
    WIFI_DIRECT,
    WIFI_ACCESS_POINT
}
