package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a worker that could not start; result is the error text shown for the worker.
 */
public class WorkerStartUpErrorMsg {
    public String result;

    public WorkerStartUpErrorMsg() {
    }

    public WorkerStartUpErrorMsg(String result) {
        this.result = result;
    }
}
