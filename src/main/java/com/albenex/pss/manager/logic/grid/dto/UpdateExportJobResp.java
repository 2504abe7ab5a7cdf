package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core's answer to UPDATE_EXPORT_REQ; error is null when the job was stored.
 */
public class UpdateExportJobResp extends GridMsgWithId {
    public String error;
}
