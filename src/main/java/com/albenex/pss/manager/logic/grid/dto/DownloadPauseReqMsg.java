package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.download.DownloadStatus;

/**
 * The core asks a download worker to pause the pipe it runs for a download request.
 */
public class DownloadPauseReqMsg {
    public String requestId;
    public long pipeId;
    public DownloadStatus.PauseCause cause;
}
