/*
 * Moves a WifiProfile's eleven settings in both directions: the constructor reads them into public
 * fields, and updateProfile writes the same eleven back through the setters. A field added to one
 * side must therefore be added to the other.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiProfile;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Copy of a wifi profile, moved as public fields (as {@link VehicleNetworkProfileMetadata} does for
 * vehicle network profiles).
 */
public class WifiProfileMetadata {
    public String name;
    public UUID uuid;
    public Date deletionTimeStamp;
    /**
     * Holds the list that getNetworks returns; no copy is made here.
     */
    public List<WifiNetworkWithBehaviour> networks;
    /**
     * Boxed, so null passes through in both directions, unlike the four boolean flags below.
     */
    public Integer userNetworkPosition;
    public WifiNetworkBehaviour userNetworkBehaviour;
    public boolean enableLiveStreaming;
    public boolean enableWifiDownload;
    public boolean streamingServerEnabled;
    public boolean lteEnabled;
    /**
     * Passed through as an opaque string; nothing here reads or checks it.
     */
    public String settingOverrides;

    /**
     * Leaves the strings, UUID, date, list and boxed values null and the flags false.
     */
    protected WifiProfileMetadata() {
    }

    /**
     * Takes each value straight from the profile's getters, with no checks or defaults.
     */
    public WifiProfileMetadata(WifiProfile profile) {
        this.name = profile.getName();
        this.uuid = profile.getUuid();
        this.deletionTimeStamp = profile.getDeletionTimeStamp();
        this.networks = profile.getNetworks();
        this.userNetworkPosition = profile.getUserNetworkPosition();
        this.userNetworkBehaviour = profile.getUserNetworkBehaviour();
        this.enableLiveStreaming = profile.getEnableLiveStreaming();
        this.enableWifiDownload = profile.getEnableWifiDownload();
        this.streamingServerEnabled = profile.getStreamingServerEnabled();
        this.lteEnabled = profile.isLteEnabled();
        this.settingOverrides = profile.getSettingOverrides();
    }

    /** Overwrites every field on the profile, UUID included, with this record's values. */
    public void updateProfile(WifiProfile profile) {
        profile.setName(name);
        profile.setUuid(uuid);
        profile.setDeletionTimeStamp(deletionTimeStamp);
        profile.setNetworks(networks);
        profile.setUserNetworkPosition(userNetworkPosition);
        profile.setUserNetworkBehaviour(userNetworkBehaviour);
        profile.setEnableLiveStreaming(enableLiveStreaming);
        profile.setEnableWifiDownload(enableWifiDownload);
        profile.setStreamingServerEnabled(streamingServerEnabled);
        profile.setLteEnabled(lteEnabled);
        profile.setSettingOverrides(settingOverrides);
    }
}
