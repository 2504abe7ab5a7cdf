package com.albenex.pss.manager.logic.device.stream;

/**
 * Whether a live stream can be given to a consumer now.
 */
public enum AvStreamConsumerAvailability {
	AVAILABLE,
	UNAVAILABLE,
	UNSUPPORTED
}
