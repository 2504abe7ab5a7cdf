package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;

import java.util.List;

/**
 * Configuration of a V200 family profile: the shared body camera settings plus the beacon groups
 * that make no-record zones and the on-device menu.
 */
public class V200DeviceProfileConfiguration extends PssxDeviceProfileConfiguration {

	/** Ids of the beacon groups whose beacons mark a no-record zone; null when there are none. */
	public List<Long> beaconGroupIds;
	public boolean enableNoRecordZone;
	public boolean menuEnabled;

	public static V200DeviceProfileConfiguration getDefault() {
		V200DeviceProfileConfiguration config = new V200DeviceProfileConfiguration();
		config.family = DeviceProfileFamily.V200;
		config.audioCodec = DeviceProfileAudioCodec.AAC;
		config.audioProfile = DeviceProfileAudioProfile.INDOOR;
		config.idleBehaviour = DeviceProfileIdleBehaviour.SHUTDOWN;
		return config;
	}
}
