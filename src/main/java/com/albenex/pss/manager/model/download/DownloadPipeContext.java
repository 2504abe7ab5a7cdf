package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.DownloadStatus;

/**
 * The running end of a download pipe that its controller can stop, pause and resume.
 */
public interface DownloadPipeContext {

    void stop(DownloadStatus.AbandonCause cause);

    void pause(DownloadStatus.PauseCause cause);

    /**
     * Continues the download with the request of the given id.
     */
    void resume(String requestId);
}
