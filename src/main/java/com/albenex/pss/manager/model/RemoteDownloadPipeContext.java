package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.model.download.DownloadPipeContext;

/**
 * The core's side of a download pipe that runs on a grid worker: pause, resume and stop are sent to the worker
 * as requests for the pipe; the worker's pipe events come back through GridWorkerController to the
 * PipeController.
 */
public class RemoteDownloadPipeContext implements DownloadPipeContext {

	private final GridWorkerController worker;
	private final long pipeId;
	private volatile String requestId;

	public RemoteDownloadPipeContext(GridWorkerController worker, long pipeId) {
		this.worker = worker;
		this.pipeId = pipeId;
	}

	@Override
	public void resume(String requestId) {
		this.requestId = requestId;
		worker.requestDownloadResume(pipeId, requestId);
	}

	@Override
	public void pause(DownloadStatus.PauseCause cause) {
		worker.requestDownloadPause(pipeId, requestId, cause);
	}

	@Override
	public void stop(DownloadStatus.AbandonCause cause) {
		worker.requestDownloadStop(pipeId, requestId, cause);
	}

	/**
	 * Where the worker takes uploads, so requests for this pipe can be forwarded to it.
	 */
	public String getGridWorkerWebUploadUrl() {
		return worker.getWorkerWebUploadUrl();
	}

	public long getPipeId() {
		return pipeId;
	}

	@Override
	public String toString() {
		return "RemoteDownloadPipeContext[pipe=" + pipeId + ", request=" + requestId + "]";
	}
}
