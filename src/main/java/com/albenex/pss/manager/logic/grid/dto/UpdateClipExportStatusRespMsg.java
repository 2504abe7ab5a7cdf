package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core's answer to UPDATE_CLIP_EXPORT_STATUS_REQ; its arrival ends the worker's wait.
 */
public class UpdateClipExportStatusRespMsg extends GridMsgWithId {
}
