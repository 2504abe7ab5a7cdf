/*
 * Holds device configuration that Gson serializes and deserializes under the short key names given
 * in each @SerializedName, bundling device and Wi-Fi profiles, global profile settings, the device
 * lists and a set of feature flags and limits. Gson builds it through the implicit no-arg
 * constructor, so the initialized lists stay empty rather than null when their keys are absent
 * from the JSON.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ApnAdto;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceInfoAdto {
	
	// Device Profiles
	
	@SerializedName("dp")
	public List<DeviceProfileCdto> deviceProfiles = new ArrayList<>();
	
	// Global Profile Settings
	
	@SerializedName("gp")
	public GlobalProfileSettingsAdto globalProfileSettings;
	
	// Devices
	
	@SerializedName("d")
	public List<DeviceWithStaticIpAddressConfigCdto> devices = new ArrayList<>();

	/**
	 * Kept as a separate list alongside devices, with its own element type and key, so the two
	 * lists are filled independently.
	 */
	@SerializedName("da")
	public List<DeviceWithAffintyCdto> devicesWithAffinity = new ArrayList<>();

	@SerializedName("wp")
	public List<WifiProfileCdto> wifiProfiles = new ArrayList<>();

	/**
	 * No initializer, so this is null when the key is absent.
	 */
	@SerializedName("dw")
	public UUID defaultWifiProfileId; 

	@SerializedName("tt")
	public String timecodeTrackConfig;

	@SerializedName("bl")
	public String localBaseStationUuid;
	
	@SerializedName("sa")
	public boolean useSsidApostropheSubstitution;

	@SerializedName("ca")
	public boolean hasCompanionAppFeature;

	@SerializedName("v")
	public String applicationVersionLabel;

	@SerializedName("fo")
	public boolean companionAppShowIframesOnly;

	@SerializedName("df")
	public String defaultShareableKeyFingerprint;

	@SerializedName("hb")
	public boolean useHardBurnin;

	@SerializedName("nc")
	public DevAgentNetworkConfigCdto devagentNetworkConfig;

	@SerializedName("eb")
	public String estateBleKey;

	@SerializedName("af")
	public boolean touchAssignFullChargeRequired;

	/**
	 * A primitive int, so an absent key leaves 0 rather than null.
	 */
	@SerializedName("am")
	public int touchAssignMinChargeTimeMins;

	/**
	 * Unlike the profile and device lists above, this has no initializer and is null when the key
	 * is absent.
	 */
	@SerializedName("sk")
	public List<String> shareableKeys;

	@SerializedName("ft")
	public boolean shiftLongFieldTrips;

	@SerializedName("ms")
	public int maxShiftTimeMinutes;

	/**
	 * Also uninitialized, so callers must handle null here as well as an empty list.
	 */
	@SerializedName("ap")
	public List<ApnAdto> apns;

	@SerializedName("gk")
	public String parV2GroupId;

	@SerializedName("ag")
	public boolean twoWayAudioAutoGainControl;

	@SerializedName("rr")
	public boolean hasRoutineRecordingFeature;

	@SerializedName("sol")
	public boolean showOperatorNameOnLcd;
	
}
