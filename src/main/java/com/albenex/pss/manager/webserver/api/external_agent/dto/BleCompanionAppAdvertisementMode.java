package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * How a device advertises itself to the companion app over Bluetooth LE.
 */
public enum BleCompanionAppAdvertisementMode {
	ALWAYS_ON,
	PROXIMITY_SECURITY
}
