package com.albenex.pss.manager.logic.device;

/**
 * How far a device roams between sites; a device that reports no roaming info is taken to roam fully.
 */
public enum DeviceRoamingMode {
	Full
}
