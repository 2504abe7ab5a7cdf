/*
 * Derives per-operator companion-app WiFi credentials and copies companion-app settings from a
 * device profile onto a device info object. The lowercased operator name is hashed with SHA-1,
 * keyed with the BLE key through HmacUtil, and the Base64 result is reshaped into an SSID suffix
 * and a passphrase. applyDeviceProfileToCompanionAppSettings calls the matching credential builder
 * only for the two WiFi connection methods.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.VB400DeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppAdvertisementMode;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.util.HmacUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

public class CompanionAppHelper {
	private static final Log LOG = Log.makeLog();

	public static CompanionAppWifiConfigHolder getWifiDirectConfigForUser(String operatorName, byte[] bleKey) {
		return getWifiConfigForUser(operatorName, "DIRECT", CompanionAppConnectionMethod.WIFI_DIRECT, bleKey);
	}

	public static CompanionAppWifiConfigHolder getAccessPointConfigForUser(String operatorName, byte[] bleKey) {
		return getWifiConfigForUser(operatorName, "VBAP", CompanionAppConnectionMethod.WIFI_ACCESS_POINT, bleKey);
	}

	/**
	 * Returns null for an empty name or when any step throws, including a Base64 string shorter
	 * than 18 characters, so callers must handle a missing config.
	 */
	public static CompanionAppWifiConfigHolder getWifiConfigForUser(String operatorName,
			String prefix,
			CompanionAppConnectionMethod method,
			byte[] bleKey) {
		if (StringUtil.isEmpty(operatorName)) {
			return null;
		}
		operatorName = operatorName.toLowerCase(Locale.ROOT);
		try {
			byte[] uniqueUserId = getOperatorNameHash(operatorName);
			byte[] bytes = HmacUtil.hmac(bleKey, uniqueUserId);
			String encodedHmac = Base64.getEncoder()
					.encodeToString(bytes)
					.toUpperCase(Locale.ROOT)
					.replace("=", "")
					.replace('+', 'A')
					.replace('/', 'B')
					.replace('I', '1')
					.replace('O', '0');
			CompanionAppWifiConfigHolder caWifiConfig = new CompanionAppWifiConfigHolder();
			caWifiConfig.enabled = true;
			caWifiConfig.method = method;
			// The SSID is the prefix, a dash and the first 6 encoded characters, e.g.
			// DIRECT-ABAB10; the passphrase is the next 12 characters, indices 6 through 17.
			caWifiConfig.ssid = String.format("%s-%s", prefix, encodedHmac.substring(0, 6))
					.getBytes(StandardCharsets.UTF_8);
			caWifiConfig.passphrase = encodedHmac.substring(6, 18);
			return caWifiConfig;
		} catch (Throwable t) {
			LOG.error("Error encoding wifi direct SSID", t);
			return null;
		}
	}

	/**
	 * Any failure, including the empty-name check, is rethrown inside an Error, which the
	 * Throwable catch in getWifiConfigForUser turns into null.
	 */
	public static byte[] getOperatorNameHash(String username) {
		try {
			if (StringUtil.isEmpty(username)) {
				throw new IllegalArgumentException("Missing username");
			}
			String lowerName = username.toLowerCase(Locale.ROOT);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(lowerName.getBytes());
			return md.digest();
		} catch (Throwable t) {
			throw new Error(t);
		}
	}

	public static void applyDeviceProfileToCompanionAppSettings(CompanionAppDeviceInfo info,
			VB400DeviceProfileConfiguration deviceProfile,
			DeviceCapabilities caps,
			boolean companionAppShowIframesOnly,
			String operatorName,
			byte[] bleKey) {
		// set defaults
		info.iframesOnly = companionAppShowIframesOnly;
		// apply device profile config
		if (deviceProfile != null) {
			// The OR keeps a true default and adds I-frames-only for Bluetooth on devices without
			// dual low-bitrate recording; caps is read only here, so it must be non-null whenever
			// a profile is given.
			info.iframesOnly |= !caps.supportDualRecordLowBitrate() &&
					deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.BLUETOOTH;
			info.enableAgentLocation = deviceProfile.companionAppEnableAgentLocation;
			info.enableAgentLiveStream = deviceProfile.companionAppEnableAgentLiveStream;
			// BLE and WiFi fields stay untouched when the companion app is disabled; info.ble and
			// its advertisementPolicy must already exist.
			if (info.enabled) {
				boolean hasConnectPeripheralGesture = deviceProfile.gestures.gestures.stream()
						.anyMatch(g -> g.action == GestureIntent.CONNECT_PERIPHERAL);
				// Any gesture bound to CONNECT_PERIPHERAL switches advertising from always-on to
				// proximity security.
				info.ble.advertisementPolicy.mode = hasConnectPeripheralGesture ?
						BleCompanionAppAdvertisementMode.PROXIMITY_SECURITY :
						BleCompanionAppAdvertisementMode.ALWAYS_ON;
				switch (deviceProfile.companionAppConnectionMethod) {
				case BLUETOOTH:
					info.ble.net = "bluetooth";
					break;
				case WIFI_DIRECT:
					info.ble.net = "wifi_direct";
					break;
				case WIFI_ACCESS_POINT:
					info.ble.net = "wifi_access_point";
					break;
				default:
					info.ble.net = "wifi";
					break;
				}
				// Only the two WiFi methods produce credentials; for other methods caWifiConfig
				// keeps its previous value.
				if (deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.WIFI_DIRECT) {
					info.caWifiConfig = getWifiDirectConfigForUser(operatorName, bleKey);
				} else if (deviceProfile.companionAppConnectionMethod == CompanionAppConnectionMethod.WIFI_ACCESS_POINT) {
					info.caWifiConfig = getAccessPointConfigForUser(operatorName, bleKey);
				}
			}
		}
	}
}
