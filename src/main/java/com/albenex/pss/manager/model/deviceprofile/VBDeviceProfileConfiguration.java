package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceProfileFamily;

/**
 * Configuration of a VB family profile: the shared body camera settings plus the VB-only ones.
 */
public class VBDeviceProfileConfiguration extends PssxDeviceProfileConfiguration {

	public boolean audioConsentRequired;
	public boolean enhancedNightVision;

	public static VBDeviceProfileConfiguration getDefault() {
		VBDeviceProfileConfiguration config = new VBDeviceProfileConfiguration();
		config.family = DeviceProfileFamily.VB;
		config.videoResolution = com.albenex.pss.manager.model.DeviceProfileVideoResolution.FULL_HD;
		return config;
	}
}
