package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a worker when its service-frozen state changes.
 */
public class WorkerStatusMsg {
    public boolean serviceFrozen;

    public WorkerStatusMsg() {
    }

    public WorkerStatusMsg(boolean serviceFrozen) {
        this.serviceFrozen = serviceFrozen;
    }
}
