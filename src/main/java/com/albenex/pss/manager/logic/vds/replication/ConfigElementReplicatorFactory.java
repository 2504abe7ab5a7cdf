package com.albenex.pss.manager.logic.vds.replication;

import java.util.List;

/**
 * Makes the element replicators of the configuration replication to sites.
 */
public interface ConfigElementReplicatorFactory {

    List<ConfigElementReplicator> createReplicators();
}
