package com.albenex.pss.manager.metadata;

import java.util.List;

/**
 * One chunk of the users and groups replicated incrementally from the central server: the entries changed
 * since the site's last version, and, on the last chunk of a run, the version number the site has
 * then caught up to (null on the chunks before it).
 */
public class UserConfigurationMetadata {

    private List<UserOrGroupMetadata> users;
    private Long completesReplicationToVersion;

    protected UserConfigurationMetadata() {
    }

    public UserConfigurationMetadata(List<UserOrGroupMetadata> users, Long completesReplicationToVersion) {
        this.users = users;
        this.completesReplicationToVersion = completesReplicationToVersion;
    }

    public List<UserOrGroupMetadata> getUsers() {
        return users;
    }

    public Long getCompletesReplicationToVersion() {
        return completesReplicationToVersion;
    }
}
