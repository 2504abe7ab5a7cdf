package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;

/**
 * What a worker's download pipe reports to the core (DOWNLOAD_PAUSED, DOWNLOAD_ABANDONED,
 * DOWNLOAD_COMPLETED, DOWNLOAD_PROGRESS): the pipe, the bytes read so far and, per event, the
 * pause or abandon cause or the completed pipe state.
 */
public class DownloadEventMsg {
    public String requestId;
    public long pipeId;
    public long bytesReadFromStream;
    public DownloadStatus.PauseCause pauseCause;
    public DownloadStatus.AbandonCause abandonCause;
    public DownloadPipeState pipeState;
}
