package com.albenex.pss.manager.logic.device;

/**
 * Hands out device status control locks, one holder per device at a time.
 */
public interface DeviceStatusControlLockManager {
	/**
	 * Requests the lock of a device for an agent (null for a PSS2 session). With interruptExisting
	 * set, the current holder is asked to release it.
	 */
	DeviceStatusControlLock requestLock(String did, String agentId, String description, boolean interruptExisting);
}
