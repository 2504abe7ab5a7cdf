/*
 * Replicates user pairing profiles to one site in pages ordered by row id. The constructor hands
 * the parent the version the site last reported (its pairing profiles hash, or null when it
 * reported none). loadChunk reads one page of rows after a cursor, fill places that page into the
 * outgoing configuration, and siteVersionReached writes the version the site has reached back into
 * the same site version metadata the constructor read. The nested global info passes each
 * configuration change's newest pairing row version on to versionChanged.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.UserPairingProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Incremental replication of user (Bluetooth) pairing profiles to one site, by the replicatable
 * version of the profile rows (the site reports the version it has as the pairing profiles
 * hash).
 */
public class BtPairingIncrementalConfigVersionInfo extends IncrementalConfigVersionInfo {

    /** The newest pairing profile version on this server, told by configuration changes. */
    public static class BtPairingIncrementalConfigGlobalInfo extends IncrementalConfigGlobalInfo {
        public void configurationChanged(ConfigChangeInfo changes) {
            // The version comes from the change notice itself, so no database read happens here.
            versionChanged(changes.newMaxUserPairingDbVersion);
        }
    }

    /**
     * The same object the constructor reads the hash from; siteVersionReached updates it in place.
     */
    private final ConfigurationVersionMetadata siteConfigVersions;

    public BtPairingIncrementalConfigVersionInfo(Logic logic, ConfigurationVersionMetadata siteConfigVersions, String siteName,
            BtPairingIncrementalConfigGlobalInfo globalInfo) {
        // A site with no pairing profile entry starts from a null version.
        super(logic, siteConfigVersions.userPairingProfiles == null ? null : siteConfigVersions.userPairingProfiles.hash,
                siteName, globalInfo);
        this.siteConfigVersions = siteConfigVersions;
    }

    @Override
    protected ChunkResult loadChunk(long newerThanVersion, long cursor, int max) {
        List<UserPairingProfile> found = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // Rows with a null id are skipped, and so is every id at or below the cursor, which
            // resumes after the last row of the previous page.
            ctxt.db.bleProfileDao.processAll(newerThanVersion, p -> {
                if (p.getId() != null && p.getId() > cursor) {
                    found.add(p);
                }
            });
            // Sorting by id keeps the pages in id order. For example, with cursor 10, found ids
            // 15, 11 and 12, and max 2, the page sends 11 and 12 and the next cursor is 12.
            found.sort(Comparator.comparing(UserPairingProfile::getId));
            List<UserPairingProfileMetadata> out = new ArrayList<>();
            // maxVersion starts at the requested version and rows with a null version leave it
            // unchanged, so it never goes below the input. An empty page returns the input version
            // and the unchanged cursor with a count of 0.
            long maxVersion = newerThanVersion;
            long next = cursor;
            for (UserPairingProfile p : found.subList(0, Math.min(max, found.size()))) {
                out.add(new UserPairingProfileMetadata(p));
                if (p.getVersion() != null) {
                    maxVersion = Math.max(maxVersion, p.getVersion());
                }
                next = p.getId();
            }
            return new ChunkResult(out, out.size(), maxVersion, next);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fill(ConfigurationMetadata data, ChunkResult chunk, Long completesToVersion) {
        // The cast holds because loadChunk fills the entries only with UserPairingProfileMetadata.
        data.userPairingProfileConfig = new UserPairingProfileConfigurationMetadata(
                (List<UserPairingProfileMetadata>) chunk.entries, completesToVersion);
    }

    @Override
    protected void siteVersionReached(long version) {
        if (siteConfigVersions.userPairingProfiles == null) {
            // A site that had no pairing entry gets one here, with a null hash and the default
            // compat version, before the hash is set.
            siteConfigVersions.userPairingProfiles = new ConfigurationVersionMetadata.HashVersion(null,
                    ConfigurationVersionMetadata.DEFAULT_COMPAT_VERSION);
        }
        // The version is stored as a decimal string, the form the constructor reads back as the
        // site's hash.
        siteConfigVersions.userPairingProfiles.hash = Long.toString(version);
    }
}
