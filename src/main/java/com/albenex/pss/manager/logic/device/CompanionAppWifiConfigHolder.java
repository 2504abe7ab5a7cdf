package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;

/**
 * The Wi-Fi network a device offers or joins for its companion app: the connection method (Wi-Fi
 * Direct or access point), the SSID bytes and the passphrase derived for the operator.
 */
public class CompanionAppWifiConfigHolder {
	public boolean enabled;
	public CompanionAppConnectionMethod method;
	public byte[] ssid;
	public String passphrase;

	public CompanionAppWifiConfigHolder() {
	}

	/** True when the config is present, enabled and makes the device an access point. */
	public static boolean isAccessPointModeEnabled(CompanionAppWifiConfigHolder config) {
		return config != null && config.enabled && config.method == CompanionAppConnectionMethod.WIFI_ACCESS_POINT;
	}
}
