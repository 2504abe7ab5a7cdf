package com.albenex.pss.manager.model.deviceprofile;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceModeSettings;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceProfileVideoEncoder;
import com.albenex.pss.manager.model.DeviceProfileVideoResolution;
import com.albenex.pss.manager.model.LegacyGestures;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500EConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileV700ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileWgConfigAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GesturesAdto;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;


/**
 * The parsed form of device_profile.configuration: one block per device family, stored under the
 * family's name (see DeviceProfile.convertTo), of which a profile normally fills only its own.
 * The two override strings are kept at the top level.
 */
public class DeviceProfileConfiguration {

	@SerializedName("VB")
	public VBDeviceProfileConfiguration vb;
	@SerializedName("VT")
	public VTDeviceProfileConfiguration vt;
	@SerializedName("BW")
	public BWDeviceProfileConfiguration bw;
	@SerializedName("VB_400")
	public VB400DeviceProfileConfiguration vb400;
	@SerializedName("M500")
	public DeviceProfileM500ConfigAdto m500;
	@SerializedName("V700")
	public DeviceProfileV700ConfigAdto v700;
	@SerializedName("V500")
	public PssxDeviceProfileConfiguration v500;
	@SerializedName("V200")
	public V200DeviceProfileConfiguration v200;
	@SerializedName("M500E")
	public DeviceProfileM500EConfigAdto m500e;
	@SerializedName("SVX")
	public DeviceProfileSvxConfigAdto svx;

	/** Device settings given as properties text, passed on to the device as they are. */
	public String settingsOverrides;
	/** Device settings given as JSON text, passed on to the device as they are. */
	public String jsonOverrides;

	public static DeviceProfileConfiguration fromString(String json) {
		if (StringUtil.isEmpty(json)) {
			return new DeviceProfileConfiguration();
		}
		return fromObject(JsonParser.parseString(json).getAsJsonObject());
	}

	public static DeviceProfileConfiguration fromObject(JsonObject json) {
		DeviceProfileConfiguration config = ConfigGsonBuilder.createSimpleGson().fromJson(json, DeviceProfileConfiguration.class);
		if (config == null) {
			config = new DeviceProfileConfiguration();
		}
		config.setFamilies();
		return config;
	}

	public JsonObject toJsonObject() {
		return ConfigGsonBuilder.createSimpleGson().toJsonTree(this).getAsJsonObject();
	}

	public String toJsonString() {
		return ConfigGsonBuilder.createSimpleGson().toJson(this);
	}

	private void setFamilies() {
		if (vb != null) {
			vb.family = DeviceProfileFamily.VB;
		}
		if (vb400 != null) {
			vb400.family = DeviceProfileFamily.VB_400;
		}
		if (v500 != null) {
			v500.family = DeviceProfileFamily.V500;
		}
		if (v200 != null) {
			v200.family = DeviceProfileFamily.V200;
		}
	}

	/** A configuration holding the default block of the family (none for GENERIC). */
	public static DeviceProfileConfiguration getDefault(DeviceProfileFamily family) {
		DeviceProfileConfiguration config = new DeviceProfileConfiguration();
		switch (family) {
		case VB -> config.vb = VBDeviceProfileConfiguration.getDefault();
		case VT -> config.vt = VTDeviceProfileConfiguration.getDefault();
		case BW -> config.bw = BWDeviceProfileConfiguration.getDefault();
		case VB_400 -> config.vb400 = VB400DeviceProfileConfiguration.getDefault();
		case V500 -> config.v500 = defaultPssx(DeviceProfileFamily.V500);
		case V200 -> config.v200 = V200DeviceProfileConfiguration.getDefault();
		case M500 -> config.m500 = DeviceProfileM500ConfigAdto.getDefault();
		case M500E -> config.m500e = DeviceProfileM500EConfigAdto.getDefault();
		case V700 -> config.v700 = DeviceProfileV700ConfigAdto.getDefault();
		case SVX -> config.svx = DeviceProfileSvxConfigAdto.getDefault();
		default -> {
		}
		}
		return config;
	}

	private static PssxDeviceProfileConfiguration defaultPssx(DeviceProfileFamily family) {
		return switch (family) {
		case VB -> VBDeviceProfileConfiguration.getDefault();
		case VB_400 -> VB400DeviceProfileConfiguration.getDefault();
		case V200 -> V200DeviceProfileConfiguration.getDefault();
		default -> {
			PssxDeviceProfileConfiguration config = new PssxDeviceProfileConfiguration();
			config.family = family;
			if (family == DeviceProfileFamily.V500) {
				config.audioCodec = com.albenex.pss.manager.model.DeviceProfileAudioCodec.AAC;
			}
			yield config;
		}
		};
	}

	/**
	 * The vehicle and WG defaults with the event category (when given) as the one selected event
	 * tag. The category name is what selectedEventTags holds.
	 */
	private static <T extends DeviceProfileWgConfigAdto> T withEventCategory(T config, String eventCategoryName) {
		if (!StringUtil.isEmpty(eventCategoryName)) {
			config.selectedEventTags = new String[] { eventCategoryName };
		}
		return config;
	}

	public static DeviceProfileConfiguration getDefaultM500(String eventCategoryName) {
		DeviceProfileConfiguration config = new DeviceProfileConfiguration();
		config.m500 = withEventCategory(DeviceProfileM500ConfigAdto.getDefault(), eventCategoryName);
		return config;
	}

	public static DeviceProfileConfiguration getDefaultM500E(String eventCategoryName) {
		DeviceProfileConfiguration config = new DeviceProfileConfiguration();
		config.m500e = withEventCategory(DeviceProfileM500EConfigAdto.getDefault(), eventCategoryName);
		return config;
	}

	public static DeviceProfileConfiguration getDefaultV700(String eventCategoryName) {
		DeviceProfileConfiguration config = new DeviceProfileConfiguration();
		config.v700 = withEventCategory(DeviceProfileV700ConfigAdto.getDefault(), eventCategoryName);
		return config;
	}

	public static DeviceProfileConfiguration getDefaultSvx(String eventCategoryName) {
		DeviceProfileConfiguration config = new DeviceProfileConfiguration();
		config.svx = withEventCategory(DeviceProfileSvxConfigAdto.getDefault(), eventCategoryName);
		return config;
	}

	/** The body camera block of the family, or null when the family has none or it is unset. */
	public PssxDeviceProfileConfiguration getPssxConfiguration(DeviceProfileFamily family) {
		if (family == null) {
			return null;
		}
		return switch (family) {
		case VB -> vb;
		case VB_400 -> vb400;
		case V500 -> v500;
		case V200 -> v200;
		default -> null;
		};
	}

	/** The first body camera block present (VB 400, VB, V500, V200), or null. */
	public PssxDeviceProfileConfiguration getPssxConfiguration() {
		if (vb400 != null) {
			return vb400;
		}
		if (vb != null) {
			return vb;
		}
		if (v500 != null) {
			return v500;
		}
		return v200;
	}

	/** The family's block, or a fresh default for it (not stored in this configuration). */
	public PssxDeviceProfileConfiguration getPssxConfigurationOrDefault(DeviceProfileFamily family) {
		PssxDeviceProfileConfiguration config = getPssxConfiguration(family);
		return config != null ? config : defaultPssx(family);
	}

	public VTDeviceProfileConfiguration getVtConfigurationOrDefault() {
		return vt != null ? vt : VTDeviceProfileConfiguration.getDefault();
	}

	public int getFrameRate() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		return pssx != null ? pssx.frameRate : 25;
	}

	public DeviceProfileVideoResolution getVideoResolution() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		return pssx != null && pssx.videoResolution != null ? pssx.videoResolution : DeviceProfileVideoResolution.HIGH;
	}

	public DeviceProfileVideoEncoder getVideoEncoder() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		return pssx != null ? pssx.videoEncoder : null;
	}

	public int getPrerecordSeconds() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		return pssx != null ? pssx.prerecordSeconds : 0;
	}

	public DeviceModeSettings getDeviceModeSettings() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		return pssx != null ? pssx.deviceModeSettings : null;
	}

	public GesturesAdto getGestures() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		return pssx != null ? pssx.gestures : null;
	}

	public boolean isBurninDateTime() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		if (pssx != null) {
			return pssx.burnInDateTime;
		}
		return vt != null && vt.burnInDateTime;
	}

	/**
	 * A body camera with a mobile app enabled pairs with its operator's phone, and only one device
	 * per operator may hold that pairing.
	 */
	public boolean requiresOperatorPairingMutex() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		return pssx != null && pssx.isMobileAppEnabled();
	}

	/**
	 * A device serving its mobile app as a Wi-Fi access point cannot join a Wi-Fi network as well.
	 * This is the only case that rules out a Wi-Fi profile.
	 */
	public boolean prohibitsWifiProfile() {
		PssxDeviceProfileConfiguration pssx = getPssxConfiguration();
		return pssx != null && pssx.isMobileAppEnabled()
				&& pssx.companionAppConnectionMethod == CompanionAppConnectionMethod.WIFI_ACCESS_POINT;
	}

	public static LegacyGestures getLegacyGestures(GesturesAdto gestures) {
		return new LegacyGestures(gestures);
	}
}
