/*
 * Sends a site the audit log deletion policy when the site takes that element, replication of it
 * is switched on, and the site's recorded hash differs from the current one. The hash sent is
 * written into the site's versions, so later calls return null until the policy changes.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.vds.ConfigMetadataManager;
import com.albenex.pss.manager.metadata.AuditLogsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;

import static com.albenex.pss.util.StringUtil.areEqual;

/**
 * The deletion policy of the audit logs, replicated with the other deletion policies.
 */
public class AuditLogDeletionPolicyReplicator implements ConfigElementReplicator {

    private final ConfigMetadataManager metadataManager;

    public AuditLogDeletionPolicyReplicator(ConfigMetadataManager metadataManager) {
        this.metadataManager = metadataManager;
    }

    @Override
    public ConfigurationMetadata getNextChunk(ConfigurationVersionMetadata siteVersions) {
        // A null version means the site does not take this element; with the setting off nothing
        // is sent whatever the hash.
        if (siteVersions.auditLogsDeletionPolicy == null || !metadataManager.getSettings().getVdsReplicateAuditLogsDeletionPolicies()) {
            return null;
        }
        AuditLogsDeletionPolicyConfigurationMetadata metadata = metadataManager.getAuditLogsDeletionPolicyMetadata();
        // The policy metadata is fetched on each call, and a matching hash means the site is up to
        // date.
        if (areEqual(siteVersions.auditLogsDeletionPolicy.hash, metadata.getHash())) {
            return null;
        }
        ConfigurationMetadata data = new ConfigurationMetadata();
        data.auditLogsDeletionPolicy = metadata;
        // Recording the hash makes the next call for the same site versions return null.
        siteVersions.auditLogsDeletionPolicy.hash = metadata.getHash();
        return data;
    }

    @Override
    public boolean configurationChanged(ConfigChangeInfo changes) {
        // Replication settings count too, because they switch this element on or off.
        return changes.auditLogsDeletionPolicyUpdated || changes.replicationSettingsUpdated;
    }
}
