package com.albenex.pss.manager.config;

/**
 * What a device may do while on a Wi-Fi network.
 */
public class WifiNetworkBehaviourCdto {
    public boolean dockingAllowed;
    public boolean streamingEnabled;
    public boolean pss4StreamingEnabled;
    public boolean uploadEnabled;
}
