/*
 * Holds every shared body camera setting as a public field whose initial value is its default, so
 * a freshly built instance is already a full configuration that family subclasses such as
 * V200DeviceProfileConfiguration adjust in their getDefault. The mobile app and gesture fields are
 * read by the two instance checks: isMobileAppEnabled gates supportsConnectionMethod and the
 * pairing and Wi-Fi checks of DeviceProfileConfiguration, while hasGestureIntent scans the gesture
 * list. supportsConnectionMethod also depends on the transient family field, which is set only
 * when the block passes through DeviceProfileConfiguration.fromObject or a default that assigns
 * it.
 */
package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.model.DeviceLedPatternSettings;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfileAudioCodec;
import com.albenex.pss.manager.model.DeviceProfileAudioProfile;
import com.albenex.pss.manager.model.DeviceProfileButtonTiming;
import com.albenex.pss.manager.model.DeviceProfileChargingLedBehaviour;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileIdleBehaviour;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoOptimisation;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.RecordingAlarmSettings;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAllowedConfigurations;
import com.albenex.pss.manager.webserver.api.dto.MobileAppSupportAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;

/**
 * The settings shared by the body camera families configured the "pssx" way (VB, VB 400, V500,
 * V200). One instance is stored as JSON under the family's name in the profile configuration
 * (see DeviceProfileConfiguration). The defaults follow those of LegacyDeviceProfileMetadata.
 */
public class PssxDeviceProfileConfiguration implements GsonObjectWithAdvancedSerialization {

	/** The family the configuration belongs to; set by DeviceProfileConfiguration, not stored. */
	public transient DeviceProfileFamily family;

	public boolean alarmOnStorageFull = true;
	public boolean alarmOnLowBattery = true;
	public boolean alarmOnStartStopRecording = true;
	public int alarmWhileRecordingPeriod;
	public boolean hushModeAlarmsEnabled;
	public boolean hideAllLeds;
	public boolean frontLedsEnabled = true;
	public boolean usbLedsEnabled = true;
	public boolean suspendLedEnabled = true;
	public boolean usbBuzzerEnabled = true;
	public boolean prerecordLedEnabled = true;
	public boolean shoulderLedEnabled = true;
	public boolean discreetEscalationEnabled;
	public DeviceLedPatternSettings ledPatternSettings = DeviceLedPatternSettings.getDefault();
	public RecordingAlarmSettings recordingAlarmSettings = RecordingAlarmSettings.getDefaultRecordingAlarmSettings();
	public DeviceModeSettings deviceModeSettings = DeviceModeSettings.getDefaultDeviceModeSettings();
	public DeviceProfileChargingLedBehaviour chargingLedBehaviourSetting = DeviceProfileChargingLedBehaviour.TRAFFIC_LIGHT;
	public boolean burnInDateTime = true;
	public boolean overwriteFootageWhenFull;
	public int prerecordSeconds;
	public int postrecordSeconds;
	public boolean recordAudio = true;
	public boolean prerecordAudio = true;
	public boolean prerecordVideo = true;
	public boolean audioInitiallyMuted;
	public boolean gpsEnabled;
	public boolean streamingOnly;
	/**
	 * 1800 seconds caps each recording file at 30 minutes by default.
	 */
	public int maxRecordingFileDurationSeconds = 1800;
	public int suppressRecordingMs;
	public boolean allowRecordingInHushMode = true;
	public int idleOffSinceChargerSecs;
	/**
	 * The V200 default replaces STANDBY with SHUTDOWN here, and OUTDOOR audio with INDOOR below.
	 */
	public DeviceProfileIdleBehaviour idleBehaviour = DeviceProfileIdleBehaviour.STANDBY;

	public boolean parEnabled;
	/**
	 * 120 seconds here; the beacon timeout below, 300000 ms, is 5 minutes.
	 */
	public int parDelaySeconds = 120;
	public int parBeaconTimeoutMs = 300000;
	public int parSensitivityRangeRssi = -120;

	/**
	 * A null value, as a stored block might hold, counts the same as NONE in isMobileAppEnabled.
	 */
	public MobileAppType mobileAppEnabled = MobileAppType.NONE;
	public MobileAppAuthMode mobileAppAuthMode;
	/**
	 * Left null by default; DeviceProfileConfiguration.prohibitsWifiProfile compares it with
	 * WIFI_ACCESS_POINT, so a null method never rules out a Wi-Fi profile.
	 */
	public CompanionAppConnectionMethod companionAppConnectionMethod;
	public boolean companionAppEnableAgentLocation;
	public boolean companionAppEnableAgentLiveStream;

	/**
	 * This default only matters once a body camera block exists; with no block,
	 * DeviceProfileConfiguration.getVideoResolution falls back to HIGH instead.
	 */
	public DeviceProfileVideoResolution videoResolution = DeviceProfileVideoResolution.FULL_HD;
	public DeviceProfileVideoOptimisation videoOptimisation = DeviceProfileVideoOptimisation.BALANCED;
	public DeviceProfileVideoEncoder videoEncoder = DeviceProfileVideoEncoder.H264;
	public int frameRate = 25;
	/**
	 * Null unless a family default sets it; the V500 and V200 defaults both choose AAC.
	 */
	public DeviceProfileAudioCodec audioCodec;
	public DeviceProfileAudioProfile audioProfile = DeviceProfileAudioProfile.OUTDOOR;

	public boolean volumeControlEnabled;
	public int volumeControlMinValue;
	public GsmPowerBehaviour mobileNetworkConnection = GsmPowerBehaviour.ALWAYS_ON;
	public boolean bookmarksArePhotos;

	public GesturesAdto gestures;
	public DeviceProfileButtonTiming holdTiming = DeviceProfileButtonTiming.NORMAL;
	public DeviceProfileButtonTiming doubleClickTiming = DeviceProfileButtonTiming.NORMAL;

	public boolean isMobileAppEnabled() {
		return mobileAppEnabled != null && mobileAppEnabled != MobileAppType.NONE;
	}

	/** True when any gesture of the profile triggers one of the intents. */
	public boolean hasGestureIntent(GestureIntent... intents) {
		// A profile with no gesture block, or a block with no list, triggers no intent.
		if (gestures == null || gestures.gestures == null) {
			return false;
		}
		for (GestureAdto gesture : gestures.gestures) {
			if (gesture == null) {
				continue;
			}
			// Enum values compare by identity; when no intents are passed, this loop never runs
			// and the method returns false.
			for (GestureIntent intent : intents) {
				if (gesture.action == intent) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Whether the family of the configuration offers the connection method for the mobile app it
	 * has selected (see DeviceProfileAllowedConfigurations.createMobileAppDeviceSupportMap).
	 */
	public static boolean supportsConnectionMethod(CompanionAppConnectionMethod method, PssxDeviceProfileConfiguration config) {
		// Because family is transient, a block that has not been through
		// DeviceProfileConfiguration's family setup or a default that sets it returns false here
		// even with an app enabled.
		if (config == null || config.family == null || !config.isMobileAppEnabled()) {
			return false;
		}
		// The support map is built anew on each call, then looked up by family first and selected
		// app type second, e.g. a V200 block with COMPANION_APP reads the options for that pair.
		MobileAppSupportAdto support = DeviceProfileAllowedConfigurations.createMobileAppDeviceSupportMap();
		MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto options = support.getSafe(config.family).get(config.mobileAppEnabled);
		// No options for the pair means the app is not offered on that family, so every connection
		// method counts as unsupported.
		return options != null && options.hasConnectionMethod(method);
	}
}
