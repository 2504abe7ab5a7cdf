/*
 * Streams vehicle configurations to a site in chunks of at most 100, in change sequence number
 * order. Each call rescans every vehicle and keeps those whose number is above the one the site
 * last received. It records the highest number sent as the section's hash, so repeated calls walk
 * forward until nothing is left and null is returned.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.VehicleConfigMetadata;
import com.albenex.pss.manager.metadata.VehicleConfigMetadataAndSeqNo;
import com.albenex.pss.manager.metadata.VehicleConfigsMetadata;
import com.albenex.pss.manager.model.Logic;

import java.util.Comparator;
import java.util.List;

/**
 * The vehicles' configurations (profiles, operator, owner), replicated with the device profiles
 * they name: each chunk carries the configurations changed after the last change sequence number
 * the site received, in sequence order.
 */
public class VdsVehicleConfigReplicator implements ConfigElementReplicator {

    private static final int MAX_CONFIGS_PER_CHUNK = 100;

    private final Logic logic;

    public VdsVehicleConfigReplicator(Logic logic) {
        this.logic = logic;
    }

    @Override
    public ConfigurationMetadata getNextChunk(ConfigurationVersionMetadata siteVersions) {
        if (siteVersions.vehicleConfigs == null || !logic.getSettings().getVdsReplicateDeviceProfiles()) {
            return null;
        }
        // A missing hash means 0, so every configuration with a positive sequence number is sent.
        int received = siteVersions.vehicleConfigs.hash == null ? 0 : Integer.parseInt(siteVersions.vehicleConfigs.hash);
        List<VehicleConfigMetadataAndSeqNo> changed = logic.deviceLogic().getAllVehicles().stream()
                .map(DeviceController::getVehicleConfigMetadataAndSeqNo)
                .filter(c -> c.seqNo() > received)
                .sorted(Comparator.comparingInt(VehicleConfigMetadataAndSeqNo::seqNo))
                .limit(MAX_CONFIGS_PER_CHUNK)
                .toList();
        if (changed.isEmpty()) {
            return null;
        }
        // The last element has the highest number because the list is sorted; with 250 pending,
        // the first chunk ends at the 100th lowest number.
        int max = changed.get(changed.size() - 1).seqNo();
        List<VehicleConfigMetadata> configs = changed.stream().map(VehicleConfigMetadataAndSeqNo::config).toList();
        ConfigurationMetadata data = new ConfigurationMetadata();
        data.vehicleConfigs = new VehicleConfigsMetadata(configs, received, max);
        siteVersions.vehicleConfigs.hash = Integer.toString(max);
        return data;
    }

    @Override
    public boolean configurationChanged(ConfigChangeInfo changes) {
        return changes.replicationSettingsUpdated || changes.deviceProfilesUpdated;
    }
}
