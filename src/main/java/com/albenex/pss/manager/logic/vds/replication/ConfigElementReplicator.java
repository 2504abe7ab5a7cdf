package com.albenex.pss.manager.logic.vds.replication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;

/**
 * Replicates one element of this central server's configuration to its sites, beside the
 * sections the replication manager sends itself.
 */
public interface ConfigElementReplicator {

    /**
     * The next chunk of this element that the site needs, given the versions it holds (a null
     * version: the site does not take the element); null when it is up to date or the element is
     * not replicated. The version sent is recorded in the site's versions.
     */
    ConfigurationMetadata getNextChunk(ConfigurationVersionMetadata siteVersions);

    /**
     * Hears a configuration change; true when it concerns this element, so the sites are checked
     * again.
     */
    boolean configurationChanged(ConfigChangeInfo changes);
}
