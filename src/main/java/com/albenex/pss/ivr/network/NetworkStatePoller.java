/*
 * Source of active network names that NetworkPolicyManager merges and matches.
 */
package com.albenex.pss.ivr.network;

import java.util.List;

public interface NetworkStatePoller {

    void shutdown();

    List<String> getActiveNetworks();

}
