package com.albenex.pss.manager.config;

import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiSecurity;

import java.nio.charset.StandardCharsets;

/**
 * A Wi-Fi network of a Wi-Fi profile, or the placeholder where the user's own networks go.
 */
public class WifiNetworkCdto {

    /** UTF-8 of the right single quotation mark, which some phones use in hotspot names. */
    private static final String TYPOGRAPHIC_APOSTROPHE = "\u2019";

    public byte[] ssidBytes;
    public boolean isHidden;
    public WifiSecurity security;
    public WifiKeyType keyType;
    public String keyText;
    public String authIdentity;
    public SignalThresholdCdto signalThreshold;
    public boolean ignore24xxMhz;
    public boolean ignore5xxxMhz;
    public WifiNetworkBehaviourCdto behaviour;
    /** Marks where the user's own networks are put into the profile's list. */
    public boolean isUserNetworksPlaceholder;

    public byte[] getSsidBytes() {
        return ssidBytes;
    }

    /**
     * A copy of the network whose SSID has its plain apostrophes (') replaced by typographic ones
     * (’), or the other way round, so that a device finds a hotspot named either way; null if the
     * SSID has neither.
     */
    public static WifiNetworkCdto tryCloneWithSubstitutedApostrophe(WifiNetworkCdto network) {
        if (network == null || network.ssidBytes == null) {
            return null;
        }
        String ssid = new String(network.ssidBytes, StandardCharsets.UTF_8);
        String substituted;
        if (ssid.contains("'")) {
            substituted = ssid.replace("'", TYPOGRAPHIC_APOSTROPHE);
        } else if (ssid.contains(TYPOGRAPHIC_APOSTROPHE)) {
            substituted = ssid.replace(TYPOGRAPHIC_APOSTROPHE, "'");
        } else {
            return null;
        }
        WifiNetworkCdto copy = new WifiNetworkCdto();
        copy.ssidBytes = substituted.getBytes(StandardCharsets.UTF_8);
        copy.isHidden = network.isHidden;
        copy.security = network.security;
        copy.keyType = network.keyType;
        copy.keyText = network.keyText;
        copy.authIdentity = network.authIdentity;
        copy.signalThreshold = network.signalThreshold;
        copy.ignore24xxMhz = network.ignore24xxMhz;
        copy.ignore5xxxMhz = network.ignore5xxxMhz;
        copy.behaviour = network.behaviour;
        copy.isUserNetworksPlaceholder = network.isUserNetworksPlaceholder;
        return copy;
    }
}
