package com.albenex.pss.uifsm.definitions;

/**
 * An event a device's user interface state machine reacts to.
 */
public enum SystemEvent {
	OPERATOR_ASSIGNED,
	OPERATOR_TOUCH_ASSIGNED,
	OPERATOR_UNASSIGNED,
	BATTERY_OK,
	BATTERY_LOW,
	BATTERY_CRITICAL,
	TIMEOUT
}
