/*
 * Turns a stored WiFi network and its optional per-network behaviour into an API object. The base
 * class handles the SSID bytes and masks the key when includePassword is false. This class adds
 * security type, PEAP identity, signal threshold, band filters, and six streaming, upload and
 * docking flags for two device families. The no-arg constructor leaves everything at defaults,
 * which a profile uses for its user-network placeholder.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;

import io.swagger.v3.oas.annotations.media.Schema;

public class WifiNetworkAdto extends WifiNetworkAdtoBase
{
    @Schema(description = "WiFi security type.")
    public WifiSecurity security;
    @Schema(description = "Authentication identity for WPA2 PEAP MSCHAPv2.")
    public String identity;
    @Schema(description = "Signal threshold configuration.")
    public SignalThresholdAdto signalThreshold;
    /**
     * Set only on the empty entry a profile inserts at its user-network position; networks built
     * from stored data leave it false.
     */
    @Schema(description = "Whether this is a placeholder for user-specific networks.")
    public boolean isUserNetworksPlaceholder;
    @Schema(description = "Ignore 2.4GHz band.")
    public boolean ignore24xxMhz;
    @Schema(description = "Ignore 5GHz band.")
    public boolean ignore5xxxMhz;
    @Schema(description = "Whether streaming on this network is enabled for VT50s/VT100s.")
    public boolean streamingEnabled;
    @Schema(description = "Whether upload on this network is enabled for VT50s/VT100s.")
    public boolean uploadEnabled;
    @Schema(description = "Whether docking on this network is allowed for VT50s/VT100s.")
    public boolean dockingAllowed;
    @Schema(description = "Whether streaming on this network is enabled for VB400s/V500s/V200s.")
    public boolean pss4StreamingEnabled;
    @Schema(description = "Whether upload on this network is enabled for VB400s/V500s/V200s.")
    public boolean pss4UploadEnabled;
    @Schema(description = "Whether docking on this network is allowed for VB400s/V500s/V200s.")
    public boolean pss4DockingAllowed;

    public WifiNetworkAdto()
    {
        super();
    }

    public WifiNetworkAdto(WifiNetwork network, WifiNetworkBehaviour behaviour, boolean includePassword)
    {
        super(network.getSsid(), network.isHidden(), network.getKeyText(), includePassword);
        security = network.getSecurity();
        // Identity is copied only for PEAP MSCHAPv2; for any other security type it stays null.
        if (security == WifiSecurity.wpa2_peap_mschapv2)
        {
            identity = network.getAuthIdentity();
        }
        signalThreshold = new SignalThresholdAdto(network.getSignalThreshold());
        ignore24xxMhz = network.getIgnore24xxMhz();
        ignore5xxxMhz = network.getIgnore5xxxMhz();
        // Without a behaviour, all six streaming, upload and docking flags stay false.
        if (behaviour != null)
        {
            streamingEnabled = behaviour.isStreamingEnabled();
            uploadEnabled = behaviour.isUploadEnabled();
            dockingAllowed = behaviour.isDockingAllowed();
            pss4DockingAllowed = behaviour.isPss4DockingAllowed();
            pss4UploadEnabled = behaviour.isPss4UploadEnabled();
            pss4StreamingEnabled = behaviour.isPss4StreamingEnabled();
        }
    }

    @Override
    public String toString()
    {
        // Only the SSID and security type appear, so the key text and identity are kept out of the
        // string.
        return String.format("WifiNetworkAdto{ ssid=%s, sec=%s }", this.ssid, this.security);
    }
}
