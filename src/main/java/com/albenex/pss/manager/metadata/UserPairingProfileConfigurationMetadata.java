package com.albenex.pss.manager.metadata;

import java.util.List;

/**
 * One chunk of the user pairing profiles replicated incrementally from the central server: the entries changed
 * since the site's last version, and, on the last chunk of a run, the version number the site has
 * then caught up to (null on the chunks before it).
 */
public class UserPairingProfileConfigurationMetadata {

    private List<UserPairingProfileMetadata> pairingProfiles;
    private Long completesReplicationToVersion;

    protected UserPairingProfileConfigurationMetadata() {
    }

    public UserPairingProfileConfigurationMetadata(List<UserPairingProfileMetadata> pairingProfiles, Long completesReplicationToVersion) {
        this.pairingProfiles = pairingProfiles;
        this.completesReplicationToVersion = completesReplicationToVersion;
    }

    public List<UserPairingProfileMetadata> getPairingProfiles() {
        return pairingProfiles;
    }

    public Long getCompletesReplicationToVersion() {
        return completesReplicationToVersion;
    }
}
