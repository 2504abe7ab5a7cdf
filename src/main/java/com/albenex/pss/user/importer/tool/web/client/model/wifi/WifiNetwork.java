package com.albenex.pss.user.importer.tool.web.client.model.wifi;

import java.util.Objects;

/**
 * A personal WiFi network of a user as the web API carries it: SSID, key and whether the network is
 * hidden. Two networks are equal when all three are.
 */
public class WifiNetwork {

    private String ssid;
    private String keyText;
    private boolean isHidden;

    public WifiNetwork() {
    }

    public WifiNetwork(String ssid, String keyText, boolean isHidden) {
        this.ssid = ssid;
        this.keyText = keyText;
        this.isHidden = isHidden;
    }

    public String getSsid() {
        return ssid;
    }

    public String getKeyText() {
        return keyText;
    }

    public boolean isHidden() {
        return isHidden;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WifiNetwork)) {
            return false;
        }
        WifiNetwork other = (WifiNetwork) o;
        return isHidden == other.isHidden && Objects.equals(ssid, other.ssid) && Objects.equals(keyText, other.keyText);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, keyText, isHidden);
    }

    /**
     * The SSID (with "(hidden)" for a hidden network); the key is never shown.
     */
    @Override
    public String toString() {
        return isHidden ? ssid + " (hidden)" : ssid;
    }
}
