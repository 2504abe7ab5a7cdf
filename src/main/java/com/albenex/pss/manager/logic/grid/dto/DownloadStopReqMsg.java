package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.download.DownloadStatus;

/**
 * The core asks a download worker to stop the pipe it runs for a download request.
 */
public class DownloadStopReqMsg {
    public String requestId;
    public long pipeId;
    public DownloadStatus.AbandonCause cause;
}
