package com.albenex.pss.ivr.network;

/**
 * Contains details of a network interface
 */
public class InterfaceInfo {

    /**
     * Type of interface
     */
    public enum InterfaceType {
        LAN,
        WAN,
        WIFI,
        LTE,
        UNKNOWN;
    }

    /**
     * Interface name e.g. "eth0". Same as the name in NetworkInterface.getName().
     */
    public String name;

    /**
     * Interface MAC address in lowercase, colon separated hex e.g. "a5:b4:c0:78:55:ab"
     */
    public String mac;

    /**
     * Predicted interface type based on name. Match against address will override this.
     */
    public InterfaceType type;

    /**
     * WiFi SSID, if applicable. Null otherwise.
     */
    public String ssid;

    /**
     * Type, MAC and SSID start null and are filled in by the poller after construction.
     */
    public InterfaceInfo(String name) {
        this.name = name;
    }

    /**
     * Only swaps between LAN and WAN, so a WIFI or UNKNOWN interface keeps its name-based type
     * whatever its addresses are. With lan true, WAN becomes LAN; with lan false, LAN goes back to
     * WAN.
     */
    public void setLan(boolean lan) {
        if (lan && type == InterfaceType.WAN) {
            type = InterfaceType.LAN;
        } else if (!lan && type == InterfaceType.LAN) {
            type = InterfaceType.WAN;
        }
    }
}
