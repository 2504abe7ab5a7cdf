package com.albenex.pss.manager.logic.grid.dto;

/** Sent by a boundary service once it has applied its accept message. It carries no fields. */
public class BoundaryReadyMsg extends WorkerReadyMsg {

    @Override
    public String toString() {
        return "BoundaryReadyMsg []";
    }
}
