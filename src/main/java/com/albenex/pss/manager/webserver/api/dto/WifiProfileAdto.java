/*
 * Builds the API view of a WiFi network profile. It covers identity, whether the profile matches
 * the system default, flags for user-specific networks, streaming server and LTE settings, and
 * allowed actions as a string. Each of the profile's networks becomes a WifiNetworkAdto in stored
 * order, with the password included or masked according to includePassword. When the profile
 * records a user-network position, an empty placeholder network is spliced into the list at that
 * index.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.WifiProfileAllowedActions;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class WifiProfileAdto
{
    /**
     * Static but not final, so every instance shares it and it can be reassigned.
     */
    public static String IMPORT_PURPOSE_TYPE = "wifiProfile";
    
    @Schema(description = "Unique identifier of network profile.")
    public Long id;
    @Schema(description = "Name of network profile.")
    public String name;
    @Schema(description = "Whether this network profile is the default for the system.")
    public boolean isDefault;
    @Schema(description = "List of WiFi networks in the network profile.")
    public List<WifiNetworkAdto> networks;

    /**
     * These hidden fields are copied from the profile but, like _import_purpose, are left out of
     * the generated API documentation.
     */
    @Hidden
    public boolean enableLiveStreaming;
    @Hidden
    public boolean enableWifiDownload;
    @Hidden
    public String settingOverrides;
    
    // Business rules for restricting how streaming/downloads etc will act for user Networks.
    @Schema(description = "Whether a user specific network with this profile should have live streaming enabled. Applies to VT50s/VT100s.")
    public boolean userNetworkStreamingEnabled;
    @Schema(description = "Whether a user specific network with this profile should have footage offload enabled. Applies to VT50s/VT100s.")
    public boolean userNetworkUploadEnabled;
    @Schema(description = "Whether a user specific network with this profile should have docking enabled. Applies to VT50s/VT100s.")
    public boolean userNetworkDockingAllowed;
    @Schema(description = "Whether a user specific network with this profile should have live streaming enabled. Applies to VB400s/V500s/V200s.")
    public boolean userNetworkPss4StreamingEnabled;
    @Schema(description = "Whether a user specific network with this profile should have footage offload enabled. Applies to VB400s/V500s/V200s.")
    public boolean userNetworkPss4UploadEnabled;
    @Schema(description = "Whether a user specific network with this profile should have docking enabled. Applies to VB400s/V500s/V200s.")
    public boolean userNetworkPss4DockingAllowed;
    @Schema(description = "Whether devices connected using this network profile should connect to a streaming server.")
    public boolean streamingServerEnabled;
    
    /**
     * Neither constructor sets this, so it only carries a value supplied by a client.
     */
    @Schema(description = "Unique identifier of the network profile this should copy networks from.")
    public Long copyFromId;
    @Schema(description = "Actions the client is able to perform on this network profile. \"i\" for import, \"e\" for export")
    public String allowedActions;
    @Schema(description = "Whether LTE is enabled for this network profile.")
    public boolean lteEnabled;
    
    @Hidden
    public String _import_purpose;

    /**
     * Leaves every field at its default, including a null networks list.
     */
    protected WifiProfileAdto()
    {
    }

    public WifiProfileAdto(WifiProfile profile, WifiProfile defaultNetworkProfile,
            WifiProfileAllowedActions allowedActions, boolean includePassword)
    {
        this.id = profile.getId();
        this.name = profile.getName();
        // True when the profile equals the passed default profile, as judged by ObjectUtil.
        this.isDefault = ObjectUtil.areEqual(profile, defaultNetworkProfile);
        
        this.enableLiveStreaming = profile.getEnableLiveStreaming();
        this.enableWifiDownload = profile.getEnableWifiDownload();
        this.settingOverrides = profile.getSettingOverrides();
        // The profile's user-network behaviour must be non-null. Its six flags govern
        // user-specific networks, three for each device family.
        this.userNetworkStreamingEnabled = profile.getUserNetworkBehaviour().isStreamingEnabled();
        this.userNetworkUploadEnabled = profile.getUserNetworkBehaviour().isUploadEnabled();
        this.userNetworkDockingAllowed = profile.getUserNetworkBehaviour().isDockingAllowed();
        this.userNetworkPss4StreamingEnabled = profile.getUserNetworkBehaviour().isPss4StreamingEnabled();
        this.userNetworkPss4UploadEnabled = profile.getUserNetworkBehaviour().isPss4UploadEnabled();
        this.userNetworkPss4DockingAllowed = profile.getUserNetworkBehaviour().isPss4DockingAllowed();
        this.streamingServerEnabled = profile.getStreamingServerEnabled();
        this.lteEnabled = profile.isLteEnabled();
        
        // The schema describes the resulting string as "i" for import and "e" for export.
        this.allowedActions = allowedActions.asString();
        
        this.networks = new ArrayList<>();
        for (WifiNetworkWithBehaviour network : profile.getNetworks())
        {
            this.networks.add(new WifiNetworkAdto(network.getNetwork(), network.getBehaviour(), includePassword));
        }
        if (profile.getUserNetworkPosition() != null)
        {
            WifiNetworkAdto userNetworkPlaceholder = new WifiNetworkAdto();
            userNetworkPlaceholder.isUserNetworksPlaceholder = true;
            // Inserted, not appended, so later networks shift right. The position must lie between
            // zero and the network count, or add throws IndexOutOfBoundsException. Example: three
            // networks with position 1 give [n0, placeholder, n1, n2].
            this.networks.add(profile.getUserNetworkPosition().intValue(), userNetworkPlaceholder);
        }
    }
}
