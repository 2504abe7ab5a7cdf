package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;

/**
 * The firmware an agent or device reports: its version, image, the software capabilities upgrades
 * need, the extra hardware revisions its image supports, component firmware and its wireless, AV
 * and BLE capabilities.
 */
public class PssFirmwareAdto {
	/** The Android firmware of a device: the version it runs and the version it should run. */
	public static class AndroidFirmwareAdto {
		@Schema(description = "The Android version the device runs")
		public String currentVersion;
		@Schema(description = "The Android version the device is expected to run")
		public String expectedVersion;
	}

	@Schema(description = "The firmware version (tail of the source URL)")
	public String svnUrlTail;

	@Schema(description = "The UUID of the firmware image")
	public String imgUuid;

	@Schema(description = "The software capabilities this firmware offers to upgrades")
	public Set<String> upgradeSwCaps;

	@Schema(description = "The software capabilities an upgrade image must have")
	public Set<String> upgradeRequiredSwCaps;

	@Schema(description = "The extra hardware revisions the firmware image supports")
	public List<String> upgradeExtraHwRevs;

	@Schema(description = "The GPS module firmware")
	public String gps;

	@Schema(description = "The Android firmware, on devices that run Android")
	public AndroidFirmwareAdto android;

	@Schema(description = "The wireless capabilities")
	public PssWirelessCapabilitiesAdto wirelessCaps;

	@Schema(description = "The audio and video capabilities")
	public PssAvCapabilitiesAdto avCaps;

	@Schema(description = "The Bluetooth LE capabilities")
	public PssBleCapabilitiesAdto bleCaps;
}
