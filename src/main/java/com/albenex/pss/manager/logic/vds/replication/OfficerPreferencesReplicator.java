/*
 * Builds the officer-preferences chunk of the replication stream for one site. getNextChunk reads
 * the last version the site received from the section's hash string. It collects every preference
 * the database walk yields from that version, then writes the highest version back into the same
 * hash, so the caller's siteVersions object moves forward with each chunk sent.
 * configurationChanged names the changes that should wake this replicator.
 */
package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.OfficerPreferencesConfigurationMetadata;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The officers' preferences, replicated with the users: the preferences changed after the version
 * the site last caught up to, with the version it then catches up to.
 */
public class OfficerPreferencesReplicator implements ConfigElementReplicator {

    private final Logic logic;

    public OfficerPreferencesReplicator(Logic logic) {
        this.logic = logic;
    }

    @Override
    public ConfigurationMetadata getNextChunk(ConfigurationVersionMetadata siteVersions) {
        if (siteVersions.officerPreferences == null || !logic.getSettings().getVdsReplicateUsers()) {
            return null;
        }
        // A missing hash counts as version 0, so a site that has never caught up receives
        // everything; a hash that is not a decimal long throws NumberFormatException.
        long received = siteVersions.officerPreferences.hash == null ? 0 : Long.parseLong(siteVersions.officerPreferences.hash);
        List<OfficerPreferencesMetadata> changed = new ArrayList<>();
        // A one-element array because the lambda can only capture effectively final locals;
        // starting at received keeps max from dropping below it, e.g. received 41 with versions 42
        // and 45 ends at 45.
        long[] max = {received};
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            ctxt.db.officerPreferences.processAll(received, preferences -> {
                changed.add(new OfficerPreferencesMetadata(preferences));
                max[0] = Math.max(max[0], preferences.getVersion());
            });
        }
        if (changed.isEmpty()) {
            return null;
        }
        ConfigurationMetadata data = new ConfigurationMetadata();
        data.officerPreferences = new OfficerPreferencesConfigurationMetadata(changed, max[0]);
        siteVersions.officerPreferences.hash = Long.toString(max[0]);
        return data;
    }

    @Override
    public boolean configurationChanged(ConfigChangeInfo changes) {
        return changes.officerPreferencesUpdated || changes.replicationSettingsUpdated;
    }
}
