package com.albenex.pss.manager.logic.grid.dto;

import java.util.List;

/**
 * The active node's answer to a worker's hello. A node that is not active sends only
 * activeWsAddress, pointing the worker at the active node; the active node sends success with the
 * worker's config, behaviour and licence state, the base of the version numbers the worker may
 * allocate and the addresses the worker may connect to.
 */
public class WorkerAcceptMsg {
    public boolean success;
    public WorkerConfig config;
    public WorkerBehaviourConfig behaviour;
    public WorkerLicenceState licence;
    public long rvnAllocateNumberBase;
    /** The active node's address when it is not the node answering; otherwise null. */
    public String activeWsAddress;
    public List<String> masterConnectAddresses;
    public List<String> coreConnectAddresses;

    @Override
    public String toString() {
        return "WorkerAcceptMsg [success=" + success + ", config=" + (config != null ? "present" : "none") + ", behaviour="
                + behaviour + ", licence=" + licence + ", activeWsAddress=" + activeWsAddress + "]";
    }
}
