package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Web API JSON for one of a user's own WiFi networks, with the static IP settings the user's
 * device applies on it. Without the password, a set key is shown as the "no change" marker.
 */
@Schema(description = "A WiFi network of a user.")
public class UserWifiNetworkAdto extends WifiNetworkAdtoBase {

    @Schema(description = "WiFi security type.")
    public WifiSecurity security;

    @Schema(description = "Authentication identity for WPA2 PEAP MSCHAPv2.")
    public String identity;

    @Schema(description = "Signal threshold configuration.")
    public SignalThresholdAdto signalThreshold;

    @Schema(description = "Ignore 2.4GHz band.")
    public boolean ignore24xxMhz;

    @Schema(description = "Ignore 5GHz band.")
    public boolean ignore5xxxMhz;

    @Schema(description = "Static IP configuration used on this network; null to use DHCP.")
    public StaticIpAddressConfigAdto staticIpConfig;

    public UserWifiNetworkAdto() {
        super();
    }

    public UserWifiNetworkAdto(WifiNetworkWithStaticIp networkWithIp, boolean includePassword) {
        this(networkWithIp.getWifiNetwork(), networkWithIp, includePassword);
    }

    private UserWifiNetworkAdto(WifiNetwork network, WifiNetworkWithStaticIp networkWithIp, boolean includePassword) {
        super(network.getSsid(), network.isHidden(), network.getKeyText(), includePassword);
        security = network.getSecurity();
        // As for profile networks, the identity is only sent for PEAP MSCHAPv2.
        if (security == WifiSecurity.wpa2_peap_mschapv2) {
            identity = network.getAuthIdentity();
        }
        signalThreshold = new SignalThresholdAdto(network.getSignalThreshold());
        ignore24xxMhz = network.getIgnore24xxMhz();
        ignore5xxxMhz = network.getIgnore5xxxMhz();
        if (networkWithIp.getStaticIpAddressConfig() != null) {
            staticIpConfig = new StaticIpAddressConfigAdto(networkWithIp.getStaticIpAddressConfig());
        }
    }

    /**
     * Converts a user's stored networks, keeping their order. A null list (networks never set)
     * gives an empty list, and entries without a network are skipped.
     */
    public static List<UserWifiNetworkAdto> convert2(List<WifiNetworkWithStaticIp> networks, boolean includePassword) {
        List<UserWifiNetworkAdto> result = new ArrayList<>();
        if (networks == null) {
            return result;
        }
        for (WifiNetworkWithStaticIp n : networks) {
            if (n != null && n.getWifiNetwork() != null) {
                result.add(new UserWifiNetworkAdto(n, includePassword));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The key text is kept out of this string.
        return String.format("UserWifiNetworkAdto{ ssid=%s, sec=%s }", this.ssid, this.security);
    }
}
