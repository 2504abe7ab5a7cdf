package com.albenex.pss.manager.logic.dockcontroller.bas;

/**
 * A device with the user it is assigned to for a shift: the user's key in the user information
 * and the start of the shift in milliseconds since the epoch.
 */
public class DeviceWithAffintyCdto {
	public String did;
	public String user;
	public long start;
}
