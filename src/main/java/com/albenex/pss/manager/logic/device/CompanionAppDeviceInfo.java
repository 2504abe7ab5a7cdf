package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.BleCompanionAppServiceSettingsAdto;

import java.time.Instant;

/**
 * The companion app settings sent to a device for its operator: whether the app is enabled, what
 * it may show and do, how it connects (BLE service settings and the Wi-Fi Direct or access point
 * network), and the permissions, configuration hash, update time and estate key id recorded in the
 * device's configuration metadata.
 */
public class CompanionAppDeviceInfo {
	public boolean enabled;
	public boolean iframesOnly;
	public Boolean enableAgentLocation;
	public Boolean enableAgentLiveStream;
	public BleCompanionAppServiceSettingsAdto ble = new BleCompanionAppServiceSettingsAdto();
	public CompanionAppWifiConfigHolder caWifiConfig;
	public String permissions;
	public String configHash;
	public Instant configUpdateTime;
	public Long estateKeyEntityId;
}
