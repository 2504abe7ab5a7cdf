package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a worker once it has applied the accept message and is ready for work. It carries no
 * fields.
 */
public class WorkerReadyMsg {

    @Override
    public String toString() {
        return "WorkerReadyMsg []";
    }
}
