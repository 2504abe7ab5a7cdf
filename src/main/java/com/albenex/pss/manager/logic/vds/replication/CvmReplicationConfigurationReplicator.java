/*
 * Sends a site what this server replicates to it, whenever the site takes the element and its
 * recorded hash differs. The metadata is built once and kept in a volatile cache, which
 * configurationChanged clears on replication settings, shareable key or VMA CA changes, so the
 * next chunk is rebuilt.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.vds.ConfigMetadataManager;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.CvmReplicationConfigurationMetadata;

import static com.albenex.pss.util.StringUtil.areEqual;

/**
 * Tells the sites what this central server replicates to them (keys, device profiles) and
 * whether it issues their VMA CA certificates.
 */
public class CvmReplicationConfigurationReplicator implements ConfigElementReplicator {

    private final ConfigMetadataManager metadataManager;
    /**
     * Null means it must be rebuilt on the next getNextChunk.
     */
    private volatile CvmReplicationConfigurationMetadata cached;

    public CvmReplicationConfigurationReplicator(ConfigMetadataManager metadataManager) {
        this.metadataManager = metadataManager;
    }

    @Override
    public ConfigurationMetadata getNextChunk(ConfigurationVersionMetadata siteVersions) {
        if (siteVersions.cvmReplicationConfiguration == null) {
            return null;
        }
        // The volatile field is read once into a local, so a reset by configurationChanged between
        // the null check and use cannot yield null here.
        CvmReplicationConfigurationMetadata metadata = cached;
        if (metadata == null) {
            metadata = metadataManager.getCvmReplicationConfigurationMetadata();
            cached = metadata;
        }
        if (areEqual(siteVersions.cvmReplicationConfiguration.hash, metadata.getHash())) {
            return null;
        }
        ConfigurationMetadata data = new ConfigurationMetadata();
        data.cvmReplicationConfiguration = metadata;
        // Recording the hash makes the next call return null until a change clears the cache and
        // the rebuilt hash differs.
        siteVersions.cvmReplicationConfiguration.hash = metadata.getHash();
        return data;
    }

    @Override
    public boolean configurationChanged(ConfigChangeInfo changes) {
        // Clearing before returning true means the sites, when checked again, are compared against
        // freshly built metadata.
        if (changes.replicationSettingsUpdated || changes.shareableKeysUpdated || changes.vmaCaChange) {
            cached = null;
            return true;
        }
        return false;
    }
}
