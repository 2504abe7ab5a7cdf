package com.albenex.pss.manager.logic.grid.dto;

/**
 * The answer to VERIFY_WORKER_CONFIG: whether the node accepts grid workers and its id, so that a
 * node being configured can check that an address reaches the node it means.
 */
public class VerifyWorkerResponseMsg {
    public boolean gridWorkersAllowed;
    /** The id of the answering node as a master. */
    public Long masterId;
    /** The id of the answering node as a core. */
    public Long coreId;

    @Override
    public String toString() {
        return "VerifyWorkerResponseMsg [gridWorkersAllowed=" + gridWorkersAllowed + ", masterId=" + masterId + ", coreId="
                + coreId + "]";
    }
}
