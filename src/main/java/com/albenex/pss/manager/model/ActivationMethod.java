/*
 * Lists the ways an activation can start, each constant carrying a fixed human-readable label that
 * getText returns unchanged.
 */
package com.albenex.pss.manager.model;

public enum ActivationMethod {
	DEVICE_BUTTON_GESTURE("Device button gesture"),
	REMOTE_ACTIVATION("Remote activation command"),
	PEER_ASSISTED_RECORDING("Peer Assisted Recording"),
	ROUTINE_RECORDING("Routine Recording"),
	DEVICE_SENSOR_INPUT("Device sensor input"),
	OTHERS("Others"),
	UNKNOWN("Unknown"),
	RADIO_EMERGENCY_START("Radio Emergency Start");

	private final String text;

	ActivationMethod(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
