package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a boundary service when it connects; it is registered as a worker that is a boundary
 * service.
 */
public class BoundaryHelloMsg extends WorkerHelloMsg {

    @Override
    public String toString() {
        return "BoundaryHelloMsg [hostname=" + hostname + ", masterWsAddress=" + masterWsAddress + ", coreWsAddress="
                + coreWsAddress + "]";
    }
}
