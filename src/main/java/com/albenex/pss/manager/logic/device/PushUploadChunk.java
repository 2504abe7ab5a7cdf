package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.model.CorePipeController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeControllerListener;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One file of a push upload that the agent sends in a single upload request: a download pipe is
 * opened for the task when the chunk is made, and the agent uploads to getUploadUrl(). Subclasses
 * say what is done with the file once the pipe completes.
 */
public abstract class PushUploadChunk implements PipeControllerListener {
	private static final Log LOG = Log.makeLog();

	/** Pipe callbacks run here, off the upload request's thread. */
	private static final ExecutorService CALLBACKS = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "push-upload-chunk");
		t.setDaemon(true);
		return t;
	});

	protected final Logic logic;
	private final String id;
	private final DownloadTaskDto task;
	private final CorePipeController pipeController;
	private final String requestId;
	private volatile boolean complete;
	private volatile boolean tornDown;

	protected PushUploadChunk(Logic logic, String id, DownloadTaskDto task) {
		this.logic = logic;
		this.id = id;
		this.task = task;
		this.pipeController = new CorePipeController(logic, CALLBACKS, task, this);
		this.requestId = pipeController.initiateDownload();
	}

	public String getId() {
		return id;
	}

	public DownloadTaskDto getTask() {
		return task;
	}

	public long getLength() {
		return task.getLength();
	}

	public String getRequestId() {
		return requestId;
	}

	/** Where the agent uploads the file (the agent cannot upload to another server). */
	public String getUploadUrl() {
		return pipeController.selectUploadHandler(false).getUploadUrl() + requestId;
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * Stops the pipe and forgets the request.
	 *
	 * @param willBeRedeclared whether a new chunk for the same file replaces this one
	 */
	public void tearDown(String message, boolean willBeRedeclared) {
		if (tornDown) {
			return;
		}
		tornDown = true;
		LOG.info("Tearing down push upload chunk %s: %s", id, message);
		if (!complete) {
			pipeController.stop(DownloadStatus.AbandonCause.Cancelling);
		}
		pipeController.cancelRequest();
	}

	@Override
	public final void downloadPipeCompleted(DownloadPipeState state) {
		if (tornDown) {
			return;
		}
		complete = true;
		pipeController.cancelRequest();
		uploadComplete(state);
	}

	/** The file has been written; called once, on the callback executor. */
	protected abstract void uploadComplete(DownloadPipeState state);
}
