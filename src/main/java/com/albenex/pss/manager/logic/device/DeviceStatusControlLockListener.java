package com.albenex.pss.manager.logic.device;

/**
 * Told how a device status control lock changes. The lock hands each callback to execute, so the
 * listener picks the thread callbacks run on.
 */
public interface DeviceStatusControlLockListener {
	void execute(Runnable r);

	void lockAcquired(DeviceStatusControlLock lock);

	void lockReleaseRequested(DeviceStatusControlLock lock);

	void lockFailed(DeviceStatusControlLock lock);

	void lockReleased(DeviceStatusControlLock lock);
}
