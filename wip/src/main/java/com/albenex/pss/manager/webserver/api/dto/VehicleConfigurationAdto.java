package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the vehicle configuration.
 */
public class VehicleConfigurationAdto {

    public UserNameAdto operator;
    public UserNameAdto defaultOwner;
    public Long deviceProfileId;
    public Long vehicleNetworkProfileId;
    public String vehicleName;
    public DeviceProfileNameAdto defaultDeviceProfile;
    public List<DeviceProfileNameAdto> deviceProfiles;
}
