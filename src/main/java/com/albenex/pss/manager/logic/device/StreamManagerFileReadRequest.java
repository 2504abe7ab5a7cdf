package com.albenex.pss.manager.logic.device;

import java.io.InputStream;
import java.util.UUID;

/**
 * A file read request whose upload arrives through the download stream manager: it registers an
 * upload id with the manager, and hands the stream the agent uploads (or the error that ended the
 * request) to its result handler.
 */
public class StreamManagerFileReadRequest extends FileReadRequest {
	/** Receives the outcome of the request: an error, or the uploaded stream with its finished callback. */
	@FunctionalInterface
	public interface ResultHandler {
		/** Returns false when the result is no longer wanted. */
		boolean handle(FileReadRequest request, String fatalError, InputStream stream, Runnable finishedCallback);
	}

	private final ExternalAgentDownloadStreamManager streamManager;
	private final String downloadId;
	private final ResultHandler resultHandler;

	public StreamManagerFileReadRequest(ExternalAgentDownloadStreamManager streamManager, long offset, ResultHandler resultHandler) {
		this(streamManager, UUID.randomUUID().toString(), offset, resultHandler);
	}

	private StreamManagerFileReadRequest(ExternalAgentDownloadStreamManager streamManager, String downloadId, long offset,
			ResultHandler resultHandler) {
		super(streamManager.getUrl(downloadId), offset, null);
		this.streamManager = streamManager;
		this.downloadId = downloadId;
		this.resultHandler = resultHandler;
		streamManager.register(downloadId, this);
	}

	/** Hands an upload to the handler; returns false when it does not want it. */
	boolean handleUpload(InputStream stream, Runnable finishedCallback) {
		if (isClosed())
			return false;
		streamManager.unregister(downloadId, this);
		return resultHandler.handle(this, null, stream, finishedCallback);
	}

	@Override
	public void close(String error) {
		boolean wasClosed = isClosed();
		super.close(error);
		if (!wasClosed) {
			streamManager.unregister(downloadId, this);
			if (error != null)
				resultHandler.handle(this, error, null, null);
		}
	}
}
