/*
 * Supplies the user-specific steps of an incremental replication run. loadChunk reads users and
 * groups newer than the site's version and past the id cursor, fill wraps them as user metadata,
 * and siteVersionReached writes the reached version back as the users hash. The base class parsed
 * that same hash at construction, so both stay in step. The global info raises the shared latest
 * version from each configuration change.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.UserConfigurationMetadata;
import com.albenex.pss.manager.metadata.UserOrGroupMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Incremental replication of users and groups to one site, by the replicatable version of the
 * user rows (the site reports the version it has as the users hash).
 */
public class UserIncrementalConfigVersionInfo extends IncrementalConfigVersionInfo {

    /** The newest user version on this server, told by configuration changes. */
    public static class UserIncrementalConfigGlobalInfo extends IncrementalConfigGlobalInfo {
        public void configurationChanged(ConfigChangeInfo changes) {
            // versionChanged ignores a null value or one not above the current latest.
            versionChanged(changes.newMaxUserDbVersion);
        }
    }

    private final ConfigurationVersionMetadata siteConfigVersions;

    public UserIncrementalConfigVersionInfo(Logic logic, ConfigurationVersionMetadata siteConfigVersions, String siteName,
            UserIncrementalConfigGlobalInfo globalInfo) {
        // A site without a users entry parses as -1, so its first run sends every user.
        super(logic, siteConfigVersions.users == null ? null : siteConfigVersions.users.hash, siteName, globalInfo);
        this.siteConfigVersions = siteConfigVersions;
    }

    @Override
    protected ChunkResult loadChunk(long newerThanVersion, long cursor, int max) {
        List<UserOrGroupMetadata> out = new ArrayList<>();
        // Starting from the inputs means an empty chunk reports no progress: count 0 is below
        // CHUNK_SIZE, so it ends the run at the run's highest version.
        long maxVersion = newerThanVersion;
        long next = cursor;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            for (PssUserOrGroup u : ctxt.db.pssUsersAndGroups.findForReplication(newerThanVersion, cursor, max)) {
                out.add(new UserOrGroupMetadata(u, false));
                // A row without a version still advances the cursor but cannot raise maxVersion.
                if (u.getVersion() != null) {
                    maxVersion = Math.max(maxVersion, u.getVersion());
                }
                // The cursor becomes the highest id seen; ids 5, 9, 12 give 12.
                next = Math.max(next, u.getId());
            }
        }
        return new ChunkResult(out, out.size(), maxVersion, next);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fill(ConfigurationMetadata data, ChunkResult chunk, Long completesToVersion) {
        data.users = new UserConfigurationMetadata((List<UserOrGroupMetadata>) chunk.entries, completesToVersion);
    }

    @Override
    protected void siteVersionReached(long version) {
        // The entry is created on first completion, with the users compatibility version.
        if (siteConfigVersions.users == null) {
            siteConfigVersions.users = new ConfigurationVersionMetadata.HashVersion(null, ConfigurationVersionMetadata.USERS_COMPAT_VERSION);
        }
        siteConfigVersions.users.hash = Long.toString(version);
    }
}
