/*
 * Stores an export job that changed on a worker by sending it to the core in an UPDATE_EXPORT_REQ
 * and blocking until the core answers.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobReq;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobResp;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.util.Log;

/**
 * Sends an export job changed on a worker to the core to be stored, and blocks until the core
 * responds.
 */
public class WorkerExportJobUpdater extends BaseBlockingWorkerHelper<UpdateExportJobResp> {
    private static final Log LOG = Log.makeLog();

    public WorkerExportJobUpdater(GridWorkerWebSocket clientSocket) {
        super(clientSocket);
    }

    public void updateExportJobOnCore(ExportJob job) {
        UpdateExportJobReq req = new UpdateExportJobReq();
        req.job = job;
        try {
            // Blocks the calling thread until the core responds; an error named in the response is
            // only logged, so the caller carries on as if the update succeeded.
            UpdateExportJobResp resp = sendAndWaitForResponse(GridMessageType.UPDATE_EXPORT_REQ, req);
            if (resp.error != null) {
                LOG.error("Core failed to update export job %s: %s", job.getSignature(), resp.error);
            }
        } catch (BlockingRequestInterrupted e) {
            // An interrupt while waiting is raised as an Error, which callers catching Exception
            // will not stop.
            throw new Error("Unexpected interrupt while updating export job", e);
        }
    }
}
