package com.albenex.pss.manager.metadata;

import java.util.List;

/**
 * One chunk of the officer preferences replicated incrementally from the central server: the entries changed
 * since the site's last version, and, on the last chunk of a run, the version number the site has
 * then caught up to (null on the chunks before it).
 */
public class OfficerPreferencesConfigurationMetadata {

    private List<OfficerPreferencesMetadata> officerPreferences;
    private Long completesReplicationToVersion;

    protected OfficerPreferencesConfigurationMetadata() {
    }

    public OfficerPreferencesConfigurationMetadata(List<OfficerPreferencesMetadata> officerPreferences, Long completesReplicationToVersion) {
        this.officerPreferences = officerPreferences;
        this.completesReplicationToVersion = completesReplicationToVersion;
    }

    public List<OfficerPreferencesMetadata> getOfficerPreferences() {
        return officerPreferences;
    }

    public Long getCompletesReplicationToVersion() {
        return completesReplicationToVersion;
    }
}
