package com.albenex.pss.uifsm.definitions;

/**
 * The unit of a timer in a device's user interface state machine.
 */
public enum TimeBase {
	MILLISECONDS,
	SECONDS,
	MINUTES
}
