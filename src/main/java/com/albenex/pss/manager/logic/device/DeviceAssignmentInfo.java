package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * What a device is assigned: its operator and device profile, plus the default owner and vehicle
 * network profile of a vehicle, or the Wi-Fi profile of a body worn camera (the fields of the
 * other kind are null).
 */
public class DeviceAssignmentInfo {
    public final PssUserOrGroup assignedOperator;
    public final PssUserOrGroup defaultOwner;
    public final DeviceProfile deviceProfile;
    public final WifiProfile wifiProfile;
    public final VehicleNetworkProfile vehicleNetworkProfile;

    private DeviceAssignmentInfo(PssUserOrGroup assignedOperator, PssUserOrGroup defaultOwner, DeviceProfile deviceProfile,
            WifiProfile wifiProfile, VehicleNetworkProfile vehicleNetworkProfile) {
        this.assignedOperator = assignedOperator;
        this.defaultOwner = defaultOwner;
        this.deviceProfile = deviceProfile;
        this.wifiProfile = wifiProfile;
        this.vehicleNetworkProfile = vehicleNetworkProfile;
    }

    public static DeviceAssignmentInfo forVehicle(PssUserOrGroup assignedOperator, PssUserOrGroup defaultOwner, DeviceProfile deviceProfile,
            VehicleNetworkProfile vehicleNetworkProfile) {
        return new DeviceAssignmentInfo(assignedOperator, defaultOwner, deviceProfile, null, vehicleNetworkProfile);
    }

    /** For a body worn camera. */
    public static DeviceAssignmentInfo forBwc(PssUserOrGroup assignedOperator, DeviceProfile deviceProfile, WifiProfile wifiProfile) {
        return new DeviceAssignmentInfo(assignedOperator, null, deviceProfile, wifiProfile, null);
    }
}
