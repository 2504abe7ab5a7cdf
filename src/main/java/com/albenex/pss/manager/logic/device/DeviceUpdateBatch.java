package com.albenex.pss.manager.logic.device;

/**
 * A batch of changes to a device controller: updates made while one is open are applied (and
 * persisted) together when the outermost batch closes.
 */
@FunctionalInterface
public interface DeviceUpdateBatch extends AutoCloseable {
	@Override
	void close();
}
