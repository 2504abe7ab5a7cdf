package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The companion app service of a device's BLE settings: the network the app connects over
 * ("bluetooth", "wifi", "wifi_direct" or "wifi_access_point") and how the device advertises itself
 * to the app.
 */
public class BleCompanionAppServiceSettingsAdto {
	public String net;
	public AdvertisementPolicy advertisementPolicy = new AdvertisementPolicy();

	/** When the device advertises itself to the companion app. */
	public static class AdvertisementPolicy {
		public BleCompanionAppAdvertisementMode mode;
	}
}
