/*
 * Master-side registry that maps request ids to the pipe controllers that own them and turns an
 * incoming upload for an id into a streaming context. Controllers register ids when a download
 * starts, and ids are dropped on cancel or when a managed local pipe is taken.
 * retrieveStreamingDownloadContext looks up the controller, prefers a local pipe and otherwise
 * forwards to a worker URL. It reports its outcome, possibly null, through the callback.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class MasterDownloadRequestRegistry extends DownloadRequestRegistry {

	private static final Log LOG = Log.makeLog();

	private Map<String, MasterPipeController> controllersById;

	public MasterDownloadRequestRegistry(Logic logic) {
		super(logic);
		// The wrapper makes each put, get and remove atomic with respect to the others.
		this.controllersById = Collections.synchronizedMap(new HashMap<>());
	}

	@Override
	public void retrieveStreamingDownloadContext(String requestId, boolean isRedirect, Consumer<StreamingDownloadPipeContext> cb) {

		retrieveTaskAndRegisterPipe(requestId, controller -> {

			StreamingDownloadPipeContext streamingContext = null;

			if (controller == null) {
				LOG.info("unexpected upload for %s", requestId);
			} else {
				try {
					streamingContext = controller.getLocalDownloadPipeContext(requestId, false);
					if (streamingContext != null) {
						// A managed pipe is handed out once: removing the id means a second upload
						// for it finds no controller.
						if (controller.getTask().getPipeOperationMode() == PipeOperationMode.MANAGED) {
							removeRequest(requestId);
						}
					} else if (isRedirect) {
						LOG.warn("request %s has already been redirected once", requestId);
					} else {
						RemoteDownloadPipeContext remote = controller.getRemoteContext();
						// Prefers the worker already tied to this controller, then any random
						// worker, then a local pipe requested with the flag set to true.
						if (remote != null) {
							streamingContext = createForwardingContext(remote.getGridWorkerWebUploadUrl());
						} else {
							String workerUrl = logic.gridLogic().getRandomWorkerDownloadServerUrl();
							if (workerUrl != null) {
								streamingContext = createForwardingContext(workerUrl);
							}
						}

						if (streamingContext == null) {
							streamingContext = controller.getLocalDownloadPipeContext(requestId, true);
						}
					}
				} catch (IOException e) {
					LOG.error(e, "failed to create local download pipe context " + requestId);
				}
			}

			cb.accept(streamingContext);
		});
	}

	/**
	 * Calls back synchronously on the caller's thread with the registered controller, or with null
	 * for an unknown id.
	 */
	public void retrieveTaskAndRegisterPipe(String requestId, Consumer<PipeController> cb) {
		cb.accept(controllersById.get(requestId));
	}

	public void registerRequest(String requestId, MasterPipeController controller) {
		this.controllersById.put(requestId, controller);
	}

	public void removeRequest(String requestId) {
		this.controllersById.remove(requestId);
	}

}
