/*
 * Holds a vehicle network profile's settings in public fields so they can travel outside the
 * entity. The constructor reads each value from a VehicleNetworkProfile, and updateProfile writes
 * them back onto a target profile. Every scalar and the network list are assigned directly, while
 * the camera list is merged through VehicleNetworkProfileIpCamerasUtil.syncIpCameras.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.device.VehicleNetworkProfileIpCamerasUtil;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfileIpCamera;
import com.albenex.pss.manager.model.VehicleWifiNetwork;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class VehicleNetworkProfileMetadata {
    public String name;
    public Date deletionTimeStamp;
    public VehicleNetworkProfileAdto.VNWirelessRadioType wirelessRadioType;
    public String wirelessRadioIPAddress;
    public String wirelessRadioUsername;
    public String wirelessRadioPassword;
    public boolean lanDhcpEnabled;
    public String lanIPAddress;
    public String lanGateway;
    public String lanNetworkMask;
    public UUID uuid;
    public List<VehicleWifiNetwork> networks;
    public List<VehicleNetworkProfileIpCamera> ipCameras;

    /**
     * Leaves every field at its default: null references and false for lanDhcpEnabled.
     */
    protected VehicleNetworkProfileMetadata() {
    }

    /**
     * Takes the list and object references exactly as the profile's getters return them, without
     * building new collections here.
     */
    public VehicleNetworkProfileMetadata(VehicleNetworkProfile profile) {
        this.name = profile.getName();
        this.deletionTimeStamp = profile.getDeletionTimeStamp();
        this.wirelessRadioType = profile.getWirelessRadioType();
        this.wirelessRadioIPAddress = profile.getWirelessRadioIPAddress();
        this.wirelessRadioUsername = profile.getWirelessRadioUsername();
        this.wirelessRadioPassword = profile.getWirelessRadioPassword();
        this.lanDhcpEnabled = profile.isLanDhcpEnabled();
        this.lanIPAddress = profile.getLanIPAddress();
        this.lanGateway = profile.getLanGateway();
        this.lanNetworkMask = profile.getLanNetworkMask();
        this.uuid = profile.getUuid();
        this.networks = profile.getNetworks();
        this.ipCameras = profile.getIpCameras();
    }

    /**
     * Also overwrites the target's uuid, so afterwards the target carries this metadata's
     * identity. Cameras go last, through setIpCameras rather than a plain setter.
     */
    public void updateProfile(VehicleNetworkProfile profile) {
        profile.setName(this.name);
        profile.setDeletionTimeStamp(this.deletionTimeStamp);
        profile.setWirelessRadioType(this.wirelessRadioType);
        profile.setWirelessRadioIPAddress(this.wirelessRadioIPAddress);
        profile.setWirelessRadioUsername(this.wirelessRadioUsername);
        profile.setWirelessRadioPassword(this.wirelessRadioPassword);
        profile.setLanDhcpEnabled(this.lanDhcpEnabled);
        profile.setLanIPAddress(this.lanIPAddress);
        profile.setLanGateway(this.lanGateway);
        profile.setLanNetworkMask(this.lanNetworkMask);
        profile.setUuid(this.uuid);
        profile.setNetworks(this.networks);
        setIpCameras(profile, ipCameras);
    }

    /**
     * Gives the profile an empty camera list first when it has none, so a profile without cameras
     * does not hand syncIpCameras a null target. The incoming list is passed on as is.
     */
    private void setIpCameras(VehicleNetworkProfile profile, List<VehicleNetworkProfileIpCamera> ipCameras) {
        if (profile.getIpCameras() == null)
            profile.setIpCameras(new ArrayList<VehicleNetworkProfileIpCamera>());
        VehicleNetworkProfileIpCamerasUtil.syncIpCameras(profile.getIpCameras(), ipCameras);
    }
}
