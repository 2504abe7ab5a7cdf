package com.albenex.pss.manager.logic.device;

/**
 * The state of a device status control lock as its holder sees it.
 */
public enum DeviceStatusControlLockState {
	WAITING,
	GRANTED,
	RELEASE_REQUESTED,
	RELEASED
}
