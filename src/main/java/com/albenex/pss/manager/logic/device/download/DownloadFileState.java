package com.albenex.pss.manager.logic.device.download;

/**
 * The state of a device file in the download of a device's files.
 */
public enum DownloadFileState {
	AWAITING_DOWNLOAD,
	DOWNLOAD_IN_QUEUE_PENDING_UPLOAD
}
