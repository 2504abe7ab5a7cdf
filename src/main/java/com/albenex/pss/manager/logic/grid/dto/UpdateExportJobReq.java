package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.ExportJob;

/**
 * A worker asks the core to store an export job it changed. (The job travels whole, as
 * ExportLogic.updateExportJob forwards the job itself.)
 */
public class UpdateExportJobReq extends GridMsgWithId {
    public ExportJob job;
}
