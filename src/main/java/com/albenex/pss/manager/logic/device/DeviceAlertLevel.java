package com.albenex.pss.manager.logic.device;

/**
 * How urgently a device needs attention, as shown with it; NONE is no alert.
 */
public enum DeviceAlertLevel {
	NONE
}
