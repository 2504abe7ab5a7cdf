/*
 * Holds one snapshot of device profile settings, serialisable to XML through the JAXB annotations
 * and to JSON through Gson. The create factory runs the private constructor, which stores every
 * argument and sorts both profile lists in place by uuid, and only then calls recomputeHash from
 * the superclass, so the hash is taken over the sorted lists. The protected no-argument
 * constructor leaves every field at its default and computes no hash. The getters return the
 * stored values and objects directly.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.google.gson.annotations.SerializedName;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Metadata for hardware device profiles. (See {@link DeviceProfile}).
 */
@XmlRootElement
public class DeviceProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    /**
     * In XML the list sits inside a wrapper element with one "profile" element per entry, but in
     * JSON it uses the key "profiles2", because the key "profiles" belongs to legacyProfiles
     * below.
     */
    @XmlElementWrapper
    @XmlElement(name = "profile")
    @SerializedName("profiles2")
    private List<DeviceProfileMetadata> profiles;

    /**
     * Gson writes this list under "profiles", so reading JSON keyed "profiles" fills the legacy
     * list, not the one above.
     */
    @XmlElementWrapper
    @XmlElement(name = "legacyProfiles", required = false)
    @SerializedName("profiles")
    private List<LegacyDeviceProfileMetadata> legacyProfiles;

    @XmlElement
    private TimecodeTrackConfigAdto timecodeTrackConfig;

    @XmlElement
    private DevagentConfigurationAdto streamingServerConfig;

    @XmlElement
    private boolean partialChargeBattery;

    /**
     * These fields carry no JAXB annotation, but Gson still writes every non-transient field under
     * its own name, so they do appear in JSON.
     */
    private boolean deviceExpectConnectivityOnCharger;
    private int deviceConnectionLossRestartTime;
    private String bluetoothMacRange;

    @XmlElement
    private boolean downloadOldestFilesFirst;

    @XmlElement
    private boolean shutdownWhenCharged;

    /**
     * Both values are stored exactly as passed, and nothing in this class derives one from the
     * other.
     */
    private String vehicleAdminPassword;
    private String vehicleAdminPasswordHash;

    /**
     * JAXB needs a no-argument constructor to instantiate the root element, and the fields it
     * leaves unset stay null, false or 0.
     */
    protected DeviceProfileConfigurationMetadata() {
    }

    private DeviceProfileConfigurationMetadata(List<DeviceProfileMetadata> profiles, List<LegacyDeviceProfileMetadata> legacyProfiles,
        TimecodeTrackConfigAdto timecodeTrackConfig, DevagentConfigurationAdto streamingServerConfig,
        boolean partialChargeBattery, boolean deviceExpectConnectivityOnCharger, int deviceConnectionLossRestartTime,
        String bluetoothMacRange, boolean downloadOldestFilesFirst, String vehicleAdminPassword,
        String vehicleAdminPasswordHash, boolean shutdownWhenCharged) {
        this.profiles = profiles;
        this.legacyProfiles = legacyProfiles;
        this.timecodeTrackConfig = timecodeTrackConfig;
        this.streamingServerConfig = streamingServerConfig;
        this.partialChargeBattery = partialChargeBattery;
        this.deviceExpectConnectivityOnCharger = deviceExpectConnectivityOnCharger;
        this.deviceConnectionLossRestartTime = deviceConnectionLossRestartTime;
        this.bluetoothMacRange = bluetoothMacRange;
        this.downloadOldestFilesFirst = downloadOldestFilesFirst;
        this.vehicleAdminPassword = vehicleAdminPassword;
        this.vehicleAdminPasswordHash = vehicleAdminPasswordHash;
        this.shutdownWhenCharged = shutdownWhenCharged;

        // A null list is kept as null and not sorted. A non-null list is the caller's own object
        // and is reordered in place, so it must be modifiable. Every entry needs a non-null uuid,
        // or the comparison throws NullPointerException.
        if (this.profiles != null) {
            Collections.sort(this.profiles, new Comparator<DeviceProfileMetadata>() {
                @Override
                public int compare(DeviceProfileMetadata o1, DeviceProfileMetadata o2) {
                    return o1.uuid.compareTo(o2.uuid);
                }
            });
        }

        // Legacy profiles get the same uuid ordering, so both lists are in a fixed order before
        // hashing, whatever order the caller supplied.
        if (this.legacyProfiles != null) {
            Collections.sort(this.legacyProfiles, new Comparator<LegacyDeviceProfileMetadata>() {
                @Override
                public int compare(LegacyDeviceProfileMetadata o1, LegacyDeviceProfileMetadata o2) {
                    return o1.uuid.compareTo(o2.uuid);
                }
            });
        }
    }

    /**
     * This is the only path that fills the fields and hashes. The hash is recomputed after the
     * constructor has sorted the lists, so swapping those two steps would hash the unsorted order.
     */
    public static DeviceProfileConfigurationMetadata create(List<DeviceProfileMetadata> profiles,
        List<LegacyDeviceProfileMetadata> legacyProfiles, TimecodeTrackConfigAdto timecodeTrackConfig,
        DevagentConfigurationAdto streamingServerConfig, boolean partialChargeBattery,
        boolean deviceExpectConnectivityOnCharger, int deviceConnectionLossRestartTime,
        String bluetoothMacRange, boolean downloadOldestFilesFirst, String vehicleAdminPassword,
        String vehicleAdminPasswordHash, boolean shutdownWhenCharged) {
        DeviceProfileConfigurationMetadata deviceProfileConfigurationMetadata =
            new DeviceProfileConfigurationMetadata(profiles, legacyProfiles, timecodeTrackConfig,
                streamingServerConfig, partialChargeBattery, deviceExpectConnectivityOnCharger,
                deviceConnectionLossRestartTime, bluetoothMacRange, downloadOldestFilesFirst, vehicleAdminPassword,
                vehicleAdminPasswordHash, shutdownWhenCharged);
        deviceProfileConfigurationMetadata.recomputeHash();
        return deviceProfileConfigurationMetadata;
    }

    /**
     * This returns the held list itself, so changes made through it alter the snapshot after its
     * hash was computed.
     */
    public List<DeviceProfileMetadata> getProfiles() {
        return profiles;
    }

    public List<LegacyDeviceProfileMetadata> getLegacyProfiles() {
        return legacyProfiles;
    }

    public TimecodeTrackConfigAdto getTimecodeTrackConfig() {
        return timecodeTrackConfig;
    }

    public DevagentConfigurationAdto getStreamingServerConfig() {
        return streamingServerConfig;
    }

    public boolean getPartialChargeBattery() {
        return partialChargeBattery;
    }

    public boolean isDeviceExpectConnectivityOnCharger() {
        return deviceExpectConnectivityOnCharger;
    }

    public int getDeviceConnectionLossRestartTime() {
        return deviceConnectionLossRestartTime;
    }

    public String getBluetoothMacRange() {
        return bluetoothMacRange;
    }

    public boolean getDownloadOldestFilesFirst() {
        return downloadOldestFilesFirst;
    }

    public String getVehicleAdminPassword() {
        return vehicleAdminPassword;
    }

    public String getVehicleAdminPasswordHash() {
        return vehicleAdminPasswordHash;
    }

    public boolean isShutdownWhenCharged() {
        return shutdownWhenCharged;
    }
}
