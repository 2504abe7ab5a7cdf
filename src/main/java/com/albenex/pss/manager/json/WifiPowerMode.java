package com.albenex.pss.manager.json;

/**
 * The power mode a device reports for its wifi interface (see the wifi_power_mode_automatic
 * capability): always on, off, or managed by the device.
 */
public enum WifiPowerMode {
    on,
    off,
    automatic
}
