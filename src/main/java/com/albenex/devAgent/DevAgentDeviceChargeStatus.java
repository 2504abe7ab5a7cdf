package com.albenex.devAgent;

/**
 * The charge state a device agent reports for its device.
 */
public enum DevAgentDeviceChargeStatus {
	CHARGING,
	CHARGED
}
