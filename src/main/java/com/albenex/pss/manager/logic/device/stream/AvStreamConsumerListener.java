package com.albenex.pss.manager.logic.device.stream;

/**
 * Told when whether a stream can take a consumer (such as two-way audio back to the device)
 * changes.
 */
@FunctionalInterface
public interface AvStreamConsumerListener {
	void consumerAvailabilityChanged(AvStreamConsumerAvailability availability);
}
