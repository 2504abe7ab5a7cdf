package com.albenex.pss.uifsm.definitions;

/**
 * The button and display layout of a device's user interface, which decides its predefined gestures.
 */
public enum DeviceUiLayout {
	V200,
	V500
}
