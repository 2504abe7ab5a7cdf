package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core asks a download worker to resume the pipe it runs for a download request.
 */
public class DownloadResumeReqMsg {
    public String requestId;
    public long pipeId;
}
