/*
 * Pipe controller for master-side downloads that holds one current request id at a time.
 * initiateDownload creates an id only from the PAUSED state, then resumes and registers it with
 * the shared registry. uploadRequestClosed reacts only to that current id, and cancelRequest
 * unregisters and clears it. The upload handler is chosen lazily and kept for reuse.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.RequestHandler;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.util.StringUtil;

import java.util.concurrent.Executor;

public class MasterPipeController extends PipeController {

	private MasterDownloadRequestRegistry registry;

	private String requestId;
	private RequestHandler handler;

	public MasterPipeController(Logic logic, Executor callbackExecutor, DownloadTaskDto task, PipeControllerListener listener) {
		super(logic, callbackExecutor, task, listener);

		this.registry = logic.getDownloadManager().getMasterDownloadRequestRegistry();
	}

	public RequestHandler selectUploadHandler(boolean acceptsAbsoluteUrl) {
		// Reselects when no handler is cached, or when the caller cannot take absolute URIs but
		// the cached handler produces them; otherwise the cached handler is kept.
		if (handler == null || (!acceptsAbsoluteUrl && handler.areUrisAbsolute())) {
			handler = logic.gridLogic().getDownloadRequestHandler().selectHandler(acceptsAbsoluteUrl);
		}
		return handler;
	}

	public synchronized String initiateDownload() {
		switch (state) {
		case ACTIVE:
		case PAUSING:
		case STOPPING:
			throw new Error("Attempting to start new request while " + state);

		case PAUSED:
			String requestId = StringUtil.generateSecureRandom(20);
			// Stored before resume and registration so that a close report for the new id is
			// already treated as current.
			this.requestId = requestId;

			resume(requestId);

			registry.registerRequest(requestId, this);
			return requestId;

		default:
			return null;
		}
	}

	public synchronized void uploadRequestClosed(String requestId, String fatalError) {
		if (!StringUtil.areEqual(requestId, this.requestId)) {
			// ignore this request, it is no longer the current one
			return;
		}

		switch (state) {
		case ACTIVE:
			// Only ACTIVE reacts: a fatal error stops the download, a clean close pauses a MANAGED
			// pipe, and a clean close in any other mode leaves the state unchanged.
			if (fatalError != null) {
				stop(DownloadStatus.AbandonCause.ConnectionFailed);
			} else if (getTask().getPipeOperationMode() == PipeOperationMode.MANAGED) {
				pause(DownloadStatus.PauseCause.PrematureClose);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void cancelRequest() {
		// Clearing the id makes uploadRequestClosed ignore later close reports for it.
		if (this.requestId != null) {
			registry.removeRequest(requestId);
			this.requestId = null;
		}
	}
}
