/*
 * Sends the whole playback reason policy to a site when its content hash differs from the hash the
 * site last received, then stores the new hash in siteVersions so that later calls return null
 * until the policy changes again. Nothing is sent when the site has no policy section or when
 * user-defined-field replication is off.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.vds.ConfigMetadataManager;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.PlaybackReasonPolicyConfigurationMetadata;

import static com.albenex.pss.util.StringUtil.areEqual;

/**
 * The playback reason policy, replicated with the user defined fields.
 */
public class PlaybackReasonPolicyReplicator implements ConfigElementReplicator {

    private final ConfigMetadataManager metadataManager;

    public PlaybackReasonPolicyReplicator(ConfigMetadataManager metadataManager) {
        this.metadataManager = metadataManager;
    }

    @Override
    public ConfigurationMetadata getNextChunk(ConfigurationVersionMetadata siteVersions) {
        if (siteVersions.playbackReasonPolicy == null || !metadataManager.getSettings().getVdsReplicateUserDefinedFields()) {
            return null;
        }
        PlaybackReasonPolicyConfigurationMetadata metadata = metadataManager.getPlaybackReasonPolicyMetadata();
        if (areEqual(siteVersions.playbackReasonPolicy.hash, metadata.getHash())) {
            return null;
        }
        ConfigurationMetadata data = new ConfigurationMetadata();
        data.playbackReasonPolicy = metadata;
        // Recording the hash here is what keeps the same policy from being sent twice to one site.
        siteVersions.playbackReasonPolicy.hash = metadata.getHash();
        return data;
    }

    @Override
    public boolean configurationChanged(ConfigChangeInfo changes) {
        return changes.playbackReasonPolicyUpdated || changes.replicationSettingsUpdated;
    }
}
