package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.Device;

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
    /** True if the caller may change the configuration. */
    public boolean canEdit;
    public List<VehicleNetworkProfileNameAdto> vehicleNetworkProfiles;
    /** Where the values come from when they are not the device's own (e.g. a bulk reference); null for none. */
    public String source;

    public VehicleConfigurationAdto() {
    }

    /**
     * The vehicle's current assignment, with the profiles it may be given. The last argument is
     * stored as source as given; all callers pass null.
     */
    public VehicleConfigurationAdto(DeviceController controller, boolean canEdit, List<DeviceProfileNameAdto> deviceProfiles,
            DeviceProfileNameAdto defaultDeviceProfile, List<VehicleNetworkProfileNameAdto> vehicleNetworkProfiles, String source) {
        Device device = controller.getDevice();
        this.operator = UserNameAdto.convert(device.getAssignedOperator());
        this.defaultOwner = UserNameAdto.convert(device.getAssignedDefaultOwner());
        this.deviceProfileId = device.getAssignedDeviceProfile() == null ? null : device.getAssignedDeviceProfile().getId();
        this.vehicleNetworkProfileId = device.getAssignedVehicleNetworkProfile() == null ? null : device.getAssignedVehicleNetworkProfile().getId();
        this.vehicleName = device.getShortId();
        this.canEdit = canEdit;
        this.deviceProfiles = deviceProfiles;
        this.defaultDeviceProfile = defaultDeviceProfile;
        this.vehicleNetworkProfiles = vehicleNetworkProfiles;
        this.source = source;
    }
}
