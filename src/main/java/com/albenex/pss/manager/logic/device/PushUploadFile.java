package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A file an external agent pushes up in one or more chunks (see PushUploadChunk). The state moves
 * UPLOAD_PENDING to POST_PROCESSING (completeIfReady, once every chunk is done) to PROCESSED
 * (after postProcess). Subclasses declare the chunks and do the post-processing.
 */
public abstract class PushUploadFile {
	private static final Log LOG = Log.makeLog();

	/** Post-processing runs here, off the request thread. */
	protected static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "push-upload");
		t.setDaemon(true);
		return t;
	});

	protected final Logic logic;
	protected final DeviceController deviceController;
	protected final ExternalAgentFileAdto file;
	protected final PssFileType fileType;
	/** Outstanding chunks by id; guarded by this. */
	protected final Map<String, PushUploadChunk> uploads = new LinkedHashMap<>();
	protected PushUploadState state = PushUploadState.UPLOAD_PENDING;

	protected PushUploadFile(Logic logic, DeviceController deviceController, ExternalAgentFileAdto file, PssFileType fileType) {
		this.logic = logic;
		this.deviceController = deviceController;
		this.file = file;
		this.fileType = fileType;
	}

	/** The device's name for the file, which the agent uses as the file id. */
	public String getFileId() {
		return file.deviceFile;
	}

	public String getDid() {
		return deviceController.getDid();
	}

	public synchronized PushUploadState getState() {
		return state;
	}

	/** The chunks still to be uploaded. */
	public synchronized List<PushUploadChunk> getChunks() {
		return new ArrayList<>(uploads.values());
	}

	/** Called by a chunk whose file has been written. */
	protected void chunkComplete(PushUploadChunk chunk) {
		synchronized (this) {
			uploads.remove(chunk.getId(), chunk);
		}
	}

	/**
	 * Starts post-processing once no chunks remain. True once processing has started (now or
	 * before), so the caller can stop waiting; false while chunks are outstanding.
	 */
	public boolean completeIfReady(Runnable completeCallback, AuditSession auditSession) {
		synchronized (this) {
			switch (state) {
			case UPLOAD_PENDING:
				if (!uploads.isEmpty()) {
					LOG.info("Push upload for %s is awaiting %s chunk uploads", getFileId(), uploads.size());
					return false;
				}
				state = PushUploadState.POST_PROCESSING;
				EXECUTOR.execute(() -> {
					try {
						postProcess(auditSession);
						synchronized (PushUploadFile.this) {
							state = PushUploadState.PROCESSED;
						}
						completeCallback.run();
					} catch (RuntimeException | Error e) {
						LOG.error(e, "Post-processing push upload %s failed", getFileId());
						tearDown("post-processing failed", e);
					}
				});
				return true;
			case POST_PROCESSING:
				LOG.info("Push upload %s is currently post processing", getFileId());
				return true;
			case PROCESSED:
			default:
				LOG.info("Push upload %s has already been processed", getFileId());
				return true;
			}
		}
	}

	/** Saves what was uploaded; runs once, after every chunk is done. */
	protected abstract void postProcess(AuditSession auditSession);

	/** Releases what the upload holds when it did not finish. */
	protected abstract void cleanup();

	/**
	 * Stops every outstanding chunk and, unless already processed, releases the upload.
	 *
	 * @param cause what made the upload stop, or null
	 */
	public void tearDown(String reason, Throwable cause) {
		boolean processed;
		synchronized (this) {
			LOG.info("Tearing down push upload for %s: %s%s", getFileId(), reason, cause == null ? "" : " (" + cause + ")");
			uploads.values().forEach(u -> u.tearDown(reason, false));
			uploads.clear();
			processed = state == PushUploadState.PROCESSED;
		}
		if (!processed) {
			cleanup();
		}
	}

	public static class PushUploadSetupException extends Exception {
		private static final long serialVersionUID = 7938484480493022338L;
		private final PushUploadSetupExceptionReason reason;

		public PushUploadSetupException(PushUploadSetupExceptionReason reason, String message) {
			super(message);
			this.reason = reason;
		}

		public PushUploadSetupException(PushUploadSetupExceptionReason reason, Throwable cause, String message) {
			super(message, cause);
			this.reason = reason;
		}

		public PushUploadSetupExceptionReason getReason() {
			return reason;
		}

		public static enum PushUploadSetupExceptionReason {
			FILE_STORE_LOCK_ERROR,
			FILE_STORE_UNAVAILABLE,
			FILESYSTEM_FULL,
			FILE_DELETED,
			FILE_TOO_LARGE
		}
	}

	public static class PushUploadUpdateException extends Exception {
		private static final long serialVersionUID = 7938484480493022338L;
		private final PushUploadUpdateExceptionReason reason;

		public PushUploadUpdateException(PushUploadUpdateExceptionReason reason, String message) {
			super(message);
			this.reason = reason;
		}

		public PushUploadUpdateExceptionReason getReason() {
			return reason;
		}

		public static enum PushUploadUpdateExceptionReason {
			ALREADY_POST_PROCESSING,
			ALREADY_COMPLETE
		}
	}
}
