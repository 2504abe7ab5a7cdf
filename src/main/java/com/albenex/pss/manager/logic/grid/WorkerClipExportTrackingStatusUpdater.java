/*
 * Builds one clip's status request from the export job's signature and incident, the clip id and
 * the new status, then sends it through the base helper's blocking call.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusRespMsg;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.TrackedExportStatus;

/**
 * Asks the core to set the tracked export status of an incident clip exported on a worker, and
 * blocks until the core responds.
 */
public class WorkerClipExportTrackingStatusUpdater extends BaseBlockingWorkerHelper<UpdateClipExportStatusRespMsg> {

    public WorkerClipExportTrackingStatusUpdater(GridWorkerWebSocket clientSocket) {
        super(clientSocket);
    }

    public void updateClipExportTrackingStatusOnCore(ExportJob job, Long clipId, TrackedExportStatus status) {
        UpdateClipExportStatusReqMsg req = new UpdateClipExportStatusReqMsg();
        req.exportSignature = job.getSignature();
        // The job must carry an incident, or this line throws a NullPointerException before
        // anything is sent.
        req.incidentId = job.getIncident().getId();
        req.clipId = clipId;
        req.status = status;
        try {
            sendAndWaitForResponse(GridMessageType.UPDATE_CLIP_EXPORT_STATUS_REQ, req);
        } catch (BlockingRequestInterrupted e) {
            // An interrupt while waiting becomes an Error, so callers need not declare a checked
            // exception, yet the failure still reaches them.
            throw new Error("Unexpected interrupt while updating clip export status", e);
        }
    }
}
