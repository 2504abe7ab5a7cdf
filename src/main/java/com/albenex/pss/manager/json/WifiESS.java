package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * One wifi network (extended service set) a device may join or, in access point mode, provide:
 * the interface it applies to (MAC, null for any), SSID, mode, whether it is hidden, its priority
 * (higher first), security, key and identity, signal threshold and the bands to ignore.
 */
public class WifiESS implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mac;
    public WifiSSID ssid;
    public WifiMode mode;
    public boolean hidden;
    public int priority;
    public WifiSecurity security;
    public WifiKey key;
    public String identity;
    public WifiSignalThreshold signalThreshold;
    public boolean ignore24xxMhz;
    public boolean ignore5xxxMhz;

    public WifiESS(String mac, WifiSSID ssid, WifiMode mode, boolean hidden, int priority, WifiSecurity security,
            WifiKey key, String identity, WifiSignalThreshold signalThreshold, boolean ignore24xxMhz, boolean ignore5xxxMhz) {
        this.mac = mac;
        this.ssid = ssid;
        this.mode = mode;
        this.hidden = hidden;
        this.priority = priority;
        this.security = security;
        this.key = key;
        this.identity = identity;
        this.signalThreshold = signalThreshold;
        this.ignore24xxMhz = ignore24xxMhz;
        this.ignore5xxxMhz = ignore5xxxMhz;
    }
}
