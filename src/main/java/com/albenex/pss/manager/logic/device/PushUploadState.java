package com.albenex.pss.manager.logic.device;

/**
 * The state of a file a device pushes up: waiting for its upload, being processed after it, or processed.
 */
public enum PushUploadState {
	UPLOAD_PENDING,
	POST_PROCESSING,
	PROCESSED
}
