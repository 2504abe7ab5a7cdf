package com.albenex.devAgent.impl.dto;

/**
 * A capability a device agent declares at registration; the names are the wire values the server knows.
 */
public enum ExternalAgentCapability {
	device_configuration,
	upload_file,
	delete_file,
	upload_idle,
	firmware_upgrade,
	factory_reset,
	upload_absolute_url,
	ble_pairing_db
}
