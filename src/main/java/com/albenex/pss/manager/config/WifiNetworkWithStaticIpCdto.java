package com.albenex.pss.manager.config;

/**
 * A user's own Wi-Fi network with its static IP configuration (null for automatic).
 */
public class WifiNetworkWithStaticIpCdto {
    public WifiNetworkCdto wifiNetwork;
    public StaticIpAddressConfigCdto staticIpAddressConfig;
}
