package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.UpgradeStatus;

import java.util.EventListener;

/**
 * Told how the firmware upgrade of a PSS2 device goes: its progress reports and when the device's
 * capabilities have been configured (its end goes to DeviceUpgradeCompletionListener).
 */
public interface DeviceUpgradeListener extends EventListener {
	void upgradeStatusEvent(UpgradeStatus upgradeStatus);

	void deviceCapabilitiesConfigurationEvent();
}
