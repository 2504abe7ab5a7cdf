package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.json.Pss2DeviceCapability;
import com.albenex.pss.manager.model.DownloadProtocol;
import com.albenex.pss.manager.model.deviceImages.ImageType;

import java.util.Locale;

/**
 * The kinds of PSS2-family recorder the SSH device session drives: the body-worn PSS2 and the
 * in-vehicle VREC. The database stores the type by its ordinal (codec_settings.device_type).
 * <p>
 * A hardware revision naming "vrec" is a VREC, anything else a PSS2; a VREC has one input per
 * video input capability, a PSS2 one; both take the date from the server; no download bandwidth
 * limit of their own (0); upgrade images are written to /tmp/media as the codec settings are,
 * one file per image type. No pre-branding codec settings prefix is known, so none is set.
 */
public enum DeviceType {
	PSS_2(null),
	VREC(null);

	private static final String UPGRADE_DIR = "/tmp/media/";

	private final String preBrandingDeviceTypePrefix;

	DeviceType(String preBrandingDeviceTypePrefix) {
		this.preBrandingDeviceTypePrefix = preBrandingDeviceTypePrefix;
	}

	public static DeviceType forHwRevision(String hwRevision) {
		return hwRevision != null && hwRevision.toLowerCase(Locale.ROOT).contains("vrec") ? VREC : PSS_2;
	}

	/** The prefix older codec settings descriptions carried for this type, or null for none. */
	public String getPreBrandingDeviceTypePrefix() {
		return preBrandingDeviceTypePrefix;
	}

	public int getDbOrdinal() {
		return ordinal();
	}

	/** The download limit for this type in bits per second; 0 for none. */
	public long getMaxDownloadBandwidth(DownloadProtocol protocol) {
		return 0;
	}

	public boolean supportsSetDate() {
		return true;
	}

	public DeviceInput[] getInputs(Pss2DeviceCapabilities caps) {
		if (this == VREC) {
			int n = 0;
			if (caps.has(Pss2DeviceCapability.vinput_internal_sensor)) n++;
			if (caps.has(Pss2DeviceCapability.vinput_external_camera)) n++;
			if (n > 1) {
				return new DeviceInput[] { new DeviceInput(0, true), new DeviceInput(1, false) };
			}
		}
		return new DeviceInput[] { new DeviceInput(0, true) };
	}

	/**
	 * Where on the device an upgrade image of that type is written, or null for no type. Firmware
	 * with fast upgrade support takes the image under a "-fast" name.
	 */
	public String getUpgradePath(ImageType type, boolean fastUpgradeSupported) {
		if (type == null) return null;
		return UPGRADE_DIR + "upgrade-" + type.name() + (fastUpgradeSupported ? "-fast" : "");
	}
}
