package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a download worker when a device's upload for a download request arrives: the request id
 * and the worker's id for its pipe, so that the core registers the pipe as running on the worker.
 */
public class DownloadFindOrRegisterMsg extends GridMsgWithId {
    public String requestId;
    public long pipeId;
}
