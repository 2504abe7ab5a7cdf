package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.google.gson.JsonObject;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A device configuration as an agent reports it, or the changes to one: short id, board options,
 * server metadata, assignment, device settings and wireless settings. Null parts are absent or
 * unchanged.
 */
public class DeviceConfigurationAdto {
	/** The device settings that carry the pairing databases. */
	public static class PssxSettingsAdto {
		/** The classic Bluetooth settings. */
		public static class BluetoothSettingsAdto {
			@Schema(description = "The Bluetooth pairing database")
			public JsonObject pairings;
		}

		@Schema(description = "The Bluetooth LE settings")
		public BleSettingsAdto ble;

		@Schema(description = "The classic Bluetooth settings")
		public BluetoothSettingsAdto bluetooth;
	}

	@Schema(description = "The device short id")
	public String shortId;

	@Schema(description = "The board options")
	public BoardOptions boardOptions;

	@Schema(description = "Metadata the server keeps on the device")
	public DeviceConfigurationMetadata opaque;

	@Schema(description = "The assignment")
	public DeviceAssignmentConfigurationAdto assignment;

	@Schema(description = "The certificates the device holds")
	public CertificatesAdto certificates;

	@Schema(description = "The device settings")
	public PssxSettingsAdto pssxSettings;

	@Schema(description = "The wireless settings")
	public WirelessConfigurationAdto wireless;

	@Schema(description = "The shareable key the device holds")
	public KeyAdto shareableKey;

	@Override
	public String toString() {
		return "DeviceConfiguration[shortId=" + shortId + ", boardOptions=" + boardOptions + "]";
	}
}
