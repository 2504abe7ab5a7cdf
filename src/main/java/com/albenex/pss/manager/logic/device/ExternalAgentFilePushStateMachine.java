package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadStatus;

import java.util.Objects;

/**
 * What a device that pushes its files up itself reports about them: how many videos wait to be
 * pushed and their size, and the state and error of the push in progress.
 */
public class ExternalAgentFilePushStateMachine {
	private final ExternalAgentDeviceController controller;
	private Long videosAwaitingUploadSize;
	private Integer videosAwaitingUploadCount;
	private DownloadStatus downloadStatus;
	private String errorState;

	ExternalAgentFilePushStateMachine(ExternalAgentDeviceController controller) {
		this.controller = controller;
	}

	/** Records the device's push queue; returns true when it changed. */
	boolean updateDeviceStatus(Long videosAwaitingUploadSize, Integer videosAwaitingUploadCount) {
		boolean changed = !Objects.equals(this.videosAwaitingUploadSize, videosAwaitingUploadSize)
				|| !Objects.equals(this.videosAwaitingUploadCount, videosAwaitingUploadCount);
		this.videosAwaitingUploadSize = videosAwaitingUploadSize;
		this.videosAwaitingUploadCount = videosAwaitingUploadCount;
		return changed;
	}

	void reset() {
		videosAwaitingUploadSize = null;
		videosAwaitingUploadCount = null;
		downloadStatus = null;
		errorState = null;
	}

	/** The status of the push in progress, or null when none. */
	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(DownloadStatus downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	/** The error of the push in progress, or null when it has none. */
	public String getErrorState() {
		return errorState;
	}

	public void setErrorState(String errorState) {
		this.errorState = errorState;
	}

	public Long getVideosAwaitingUploadSize() {
		return videosAwaitingUploadSize;
	}

	public Integer getVideosAwaitingUploadCount() {
		return videosAwaitingUploadCount;
	}
}
