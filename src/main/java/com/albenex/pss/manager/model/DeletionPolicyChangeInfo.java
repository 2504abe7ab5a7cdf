package com.albenex.pss.manager.model;

/**
 * One recording whose deletion schedule a deletion policy change would alter: the recording, its device, and
 * its deletion info under the old and under the new policy.
 */
public class DeletionPolicyChangeInfo {

	private final VideoFile videoFile;
	private final Device device;
	private final DeviceFileDeletionInfo oldDeletionInfo;
	private final DeviceFileDeletionInfo newDeletionInfo;

	public DeletionPolicyChangeInfo(VideoFile videoFile, Device device, DeviceFileDeletionInfo oldDeletionInfo,
			DeviceFileDeletionInfo newDeletionInfo) {
		this.videoFile = videoFile;
		this.device = device;
		this.oldDeletionInfo = oldDeletionInfo;
		this.newDeletionInfo = newDeletionInfo;
	}

	public VideoFile getVideoFile() {
		return videoFile;
	}

	public Device getDevice() {
		return device;
	}

	public DeviceFileDeletionInfo getOldDeletionInfo() {
		return oldDeletionInfo;
	}

	public DeviceFileDeletionInfo getNewDeletionInfo() {
		return newDeletionInfo;
	}
}
