package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Turns a wifi interface on or off: the interface by MAC address (null: every interface), whether
 * it is enabled and its power mode (null: the device's default).
 */
public class WifiInterfaceEnable implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mac;
    public boolean enabled;
    public WifiPowerMode powerMode;

    public WifiInterfaceEnable(String mac, boolean enabled, WifiPowerMode powerMode) {
        this.mac = mac;
        this.enabled = enabled;
        this.powerMode = powerMode;
    }
}
