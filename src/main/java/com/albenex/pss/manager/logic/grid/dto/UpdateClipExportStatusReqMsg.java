package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.TrackedExportStatus;

/**
 * A worker asks the core to set the tracked export status of an incident clip exported by a job
 * (as ExportLogic.doUpdateClipExportStatus).
 */
public class UpdateClipExportStatusReqMsg extends GridMsgWithId {
    public String exportSignature;
    public long incidentId;
    public long clipId;
    public TrackedExportStatus status;
}
