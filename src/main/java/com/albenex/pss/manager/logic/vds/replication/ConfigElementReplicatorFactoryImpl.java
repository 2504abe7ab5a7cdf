/*
 * Builds, on each call, a fresh list of config-element replicators that share one
 * ConfigMetadataManager created from Logic. Some replicators take that manager, while others take
 * Logic or its certificate components directly.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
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
        replicators.add(new ApnReplicator(metadataManager));
        // VmcaStatusChecker is looked up through the dependency resolver when the list is created,
        // so it must already be registered before this method is called.
        replicators.add(new VmCertificateSecurityConfigurationReplicator(logic.certificateLogic().vmCertLogic(), logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class)));
        return replicators;
    }
}
