/*
 * Holds the VT profile settings as public fields; getDefault returns a new instance with the field
 * initialisers applied.
 */
package com.albenex.pss.manager.model.deviceprofile;

/**
 * Configuration of a VT family profile.
 */
public class VTDeviceProfileConfiguration {

	public boolean recordAudio = true;
	public boolean streamingOnly;
	public boolean burnInDateTime = true;

	public static VTDeviceProfileConfiguration getDefault() {
		return new VTDeviceProfileConfiguration();
	}
}
