/*
 * Builds, on each call, a fresh list of config-element replicators that share one
 * ConfigMetadataManager created from Logic. Some replicators take that manager, while others take
 * Logic directly. (The APNs and the VM certificate security configuration have no replicator: their
 * metadata is only read at a site, nothing here makes it.)
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.logic.vds.ConfigMetadataManager;
import com.albenex.pss.manager.model.Logic;

import java.util.ArrayList;
import java.util.List;

public class ConfigElementReplicatorFactoryImpl implements ConfigElementReplicatorFactory {

    private final Logic logic;

    public ConfigElementReplicatorFactoryImpl(Logic logic) {
        this.logic = logic;
    }

    @Override
    public List<ConfigElementReplicator> createReplicators() {
        // Because a new manager is created on each call, replicators from separate calls share no
        // metadata state.
        ConfigMetadataManager metadataManager = new ConfigMetadataManager(logic);
        ArrayList<ConfigElementReplicator> replicators = new ArrayList<>();

        replicators.add(new CvmReplicationConfigurationReplicator(metadataManager));
        replicators.add(new PlaybackReasonPolicyReplicator(metadataManager));
        replicators.add(new AuditLogDeletionPolicyReplicator(metadataManager));
        replicators.add(new VdsVehicleConfigReplicator(logic));
        replicators.add(new OfficerPreferencesReplicator(logic));
        return replicators;
    }
}
