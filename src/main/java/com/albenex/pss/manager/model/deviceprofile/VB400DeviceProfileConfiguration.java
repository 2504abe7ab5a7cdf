package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileFamily;

/**
 * Configuration of a VB 400 family profile: the shared body camera settings plus holster
 * awareness and the paired radio.
 */
public class VB400DeviceProfileConfiguration extends PssxDeviceProfileConfiguration {

	public int yaHolsterAwareCount;
	public boolean yaHolsterAwarePool;
	public DeviceBluetoothRadioType bluetoothRadioType = DeviceBluetoothRadioType.NONE;
	public boolean radioEmergencyActivatesRecordings;

	public static VB400DeviceProfileConfiguration getDefault() {
		VB400DeviceProfileConfiguration config = new VB400DeviceProfileConfiguration();
		config.family = DeviceProfileFamily.VB_400;
		config.audioCodec = DeviceProfileAudioCodec.AAC;
		return config;
	}
}
