package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.json.UpgradeStatus;

/**
 * Told how the firmware upgrade of a PSS2 device goes: its progress reports, its end (with the
 * error when it failed) and when the device's capabilities have been configured.
 */
public interface DeviceUpgradeListener {
	void upgradeStatusEvent(UpgradeStatus upgradeStatus);

	/** @param error null when the upgrade succeeded */
	void upgradeComplete(String did, DeviceUpgradeError error);

	void deviceCapabilitiesConfigurationEvent();
}
