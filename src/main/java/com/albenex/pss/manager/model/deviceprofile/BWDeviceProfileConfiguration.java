package com.albenex.pss.manager.model.deviceprofile;

/**
 * Configuration of a BW family profile: the server its external app talks to.
 */
public class BWDeviceProfileConfiguration {

	public String externalAppServer = "";

	public static BWDeviceProfileConfiguration getDefault() {
		return new BWDeviceProfileConfiguration();
	}
}
