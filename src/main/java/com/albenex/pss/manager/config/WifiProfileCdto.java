package com.albenex.pss.manager.config;

import java.util.List;

/**
 * A Wi-Fi profile as it goes into device configuration.
 */
public class WifiProfileCdto {
    public String uuid;
    public Long globalVersion;
    /** True for a profile that is not stored (such as a default made on the fly). */
    public boolean isTransient;
    public List<WifiNetworkCdto> networks;
    /** Where the user's own networks go in the list, or null if the profile has no place for them. */
    public Integer userNetworkPosition;
    /** The behaviour given to the user's own networks. */
    public WifiNetworkBehaviourCdto userNetworkBehaviour;
    public boolean lteEnabled;
    public boolean enableLiveStreaming;
    public boolean enableWifiDownload;
    public boolean streamingServerEnabled;
    /** Device setting overrides, sent as they are. */
    public String settingOverrides;

    /**
     * True if the profile gives a device no Wi-Fi network: it has none of its own, and any
     * placeholder for the user's networks has no user networks to stand for.
     */
    public boolean isDisabledProfile(List<WifiNetworkWithStaticIpCdto> userNetworks) {
        if (networks == null) {
            return true;
        }
        for (WifiNetworkCdto network : networks) {
            if (!network.isUserNetworksPlaceholder) {
                return false;
            }
            if (userNetworks != null && !userNetworks.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
