package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;

/**
 * Receives the events of a download pipe as a PipeController passes them on: paused (with the bytes read
 * since the last event), stopped, completed, and progress.
 */
public interface PipeControllerListener {

	void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause);

	void downloadPipeStopped(DownloadStatus.AbandonCause cause);

	void downloadPipeCompleted(DownloadPipeState state);

	void downloadPipeProgress(long bytesReadFromStream);
}
