/*
 * Holds the name and deleted flag of a device's profile together with those of either its vehicle
 * network profile or its wifi profile, plus the device family. Two summaries are equal only when
 * every field matches.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.util.ObjectUtil;

public class DeviceProfileSummary {

    public String deviceProfileName;
    public DeviceProfileFamily deviceProfileFamily;
    public boolean deviceProfileDeleted;
    public String wifiProfileName;
    public boolean wifiProfileDeleted;
    public String vehicleNetworkProfileName;
    public boolean vehicleNetworkProfileDeleted;

    public DeviceProfileSummary(String deviceProfileName, boolean deviceProfileDeleted, DeviceProfileFamily deviceProfileFamily, String wifiProfileName, boolean wifiProfileDeleted, String vehicleNetworkProfileName, boolean vehicleNetworkProfileDeleted) {
        this.deviceProfileName = deviceProfileName;
        this.deviceProfileDeleted = deviceProfileDeleted;
        this.deviceProfileFamily = deviceProfileFamily;
        this.wifiProfileName = wifiProfileName;
        this.wifiProfileDeleted = wifiProfileDeleted;
        this.vehicleNetworkProfileName = vehicleNetworkProfileName;
        this.vehicleNetworkProfileDeleted = vehicleNetworkProfileDeleted;
    }

    /**
     * Vehicle device types record only the vehicle network profile and other types only the wifi
     * profile, leaving the unused pair null and false. A null device profile gives a null name
     * with deleted false, while the family always comes from deviceType, which therefore must not
     * be null.
     */
    public static DeviceProfileSummary forWatchguard(AuditDeviceType deviceType, DeviceProfile deviceProfile, VehicleNetworkProfile vehicleNetworkProfile, WifiProfile wifiProfile) {
        String wifiProfileName = null;
        boolean wifiProfileDeleted = false;
        String vehicleNetworkProfileName = null;
        boolean vehicleNetworkProfileDeleted = false;
        if (deviceType.isVehicle() && vehicleNetworkProfile != null) {
            vehicleNetworkProfileName = vehicleNetworkProfile.getName();
            vehicleNetworkProfileDeleted = vehicleNetworkProfile.isDeleted();
        } else if (!deviceType.isVehicle() && wifiProfile != null) {
            wifiProfileName = wifiProfile.getName();
            wifiProfileDeleted = wifiProfile.isDeleted();
        }

        return new DeviceProfileSummary(
            deviceProfile != null ? deviceProfile.getName() : null,
            deviceProfile != null ? deviceProfile.isDeleted() : false,
            deviceType.getDeviceFamily(),
            wifiProfileName,
            wifiProfileDeleted,
            vehicleNetworkProfileName,
            vehicleNetworkProfileDeleted
        );
    }

    /**
     * Leaves out the three deleted flags; this stays consistent with equals, since summaries equal
     * in every field also match on these four.
     */
    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(deviceProfileName, deviceProfileFamily, wifiProfileName, vehicleNetworkProfileName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Requires an exact class match, so an instance of a subclass never equals an instance of
        // this class.
        if (obj == null || obj.getClass() != this.getClass())
            return false;

        DeviceProfileSummary other = (DeviceProfileSummary) obj;
        return deviceProfileFamily == other.deviceProfileFamily
            && ObjectUtil.areEqual(deviceProfileName, other.deviceProfileName)
            && deviceProfileDeleted == other.deviceProfileDeleted
            && ObjectUtil.areEqual(wifiProfileName, other.wifiProfileName)
            && wifiProfileDeleted == other.wifiProfileDeleted
            && ObjectUtil.areEqual(vehicleNetworkProfileName, other.vehicleNetworkProfileName)
            && vehicleNetworkProfileDeleted == other.vehicleNetworkProfileDeleted
        ;
    }

}
