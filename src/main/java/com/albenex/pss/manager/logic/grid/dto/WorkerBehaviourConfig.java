package com.albenex.pss.manager.logic.grid.dto;

/**
 * How the active node wants a worker to behave: the name it knows the worker by, whether it is a
 * boundary service, and whether it is active (an inactive worker stays connected but takes no
 * work). Sent with the accept and again (RECONFIGURED) when it changes.
 */
public class WorkerBehaviourConfig {
    public String workerName;
    public boolean isBoundary;
    public boolean active;

    @Override
    public String toString() {
        return "WorkerBehaviourConfig [workerName=" + workerName + ", isBoundary=" + isBoundary + ", active=" + active + "]";
    }
}
