package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a worker when it connects: its host name and the address it used to reach the active
 * node (from which the active node may learn its own address).
 */
public class WorkerHelloMsg {
    public String hostname;
    /** The address the worker connected to, as a master's address. */
    public String masterWsAddress;
    /** The address the worker connected to, as a core's address. */
    public String coreWsAddress;
    /** The worker's software version, which must match the core's. */
    public String version;

    @Override
    public String toString() {
        return "WorkerHelloMsg [hostname=" + hostname + ", masterWsAddress=" + masterWsAddress + ", coreWsAddress="
                + coreWsAddress + ", version=" + version + "]";
    }
}
