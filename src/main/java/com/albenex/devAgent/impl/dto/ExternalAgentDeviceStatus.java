package com.albenex.devAgent.impl.dto;

/**
 * The connection state of a device, as a device agent reports it; the names are the wire values.
 */
public enum ExternalAgentDeviceStatus {
	UNCONFIGURED,
	CONNECTED,
	DISCONNECTED,
	ERROR
}
