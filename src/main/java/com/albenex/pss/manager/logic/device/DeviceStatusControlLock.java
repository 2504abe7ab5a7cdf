package com.albenex.pss.manager.logic.device;

/**
 * A lock that gives one agent (or one PSS2 session) control of a device's status. It is waited
 * for, granted, may be asked to be released by a newer holder, and is released by its holder.
 */
public interface DeviceStatusControlLock {
	DeviceStatusControlLockState getState();

	boolean isGranted();

	/** Sets the listener told about state changes; callbacks run through the listener's execute. */
	void setListener(DeviceStatusControlLockListener listener);

	void release();
}
