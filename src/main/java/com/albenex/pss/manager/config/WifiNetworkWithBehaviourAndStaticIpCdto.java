package com.albenex.pss.manager.config;

import com.albenex.pss.manager.json.WifiMode;

/**
 * A Wi-Fi network as it goes to a device: the network, its IP configuration (null for
 * automatic), what the device may do on it, and the mode it is used in.
 */
public class WifiNetworkWithBehaviourAndStaticIpCdto {
    public final WifiNetworkCdto network;
    public final StaticIpAddressConfigCdto ip;
    public final WifiNetworkBehaviourCdto behaviour;
    public final WifiMode mode;

    public WifiNetworkWithBehaviourAndStaticIpCdto(WifiNetworkCdto network, StaticIpAddressConfigCdto ip,
            WifiNetworkBehaviourCdto behaviour, WifiMode mode) {
        this.network = network;
        this.ip = ip;
        this.behaviour = behaviour;
        this.mode = mode;
    }
}
