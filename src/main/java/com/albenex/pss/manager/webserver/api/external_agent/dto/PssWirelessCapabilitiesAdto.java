/*
 * Plain flags for the radios and wireless features a firmware reports, kept as they arrive.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The wireless capabilities a device firmware reports.
 */
public class PssWirelessCapabilitiesAdto {
	/**
	 * Unlike the other flags, this one is a Boolean, so an unreported value stays null and can be
	 * told apart from false. The primitive flags start false, so any flag left unset reads as
	 * false.
	 */
	@Schema(description = "Whether the device has WiFi; null when not reported")
	public Boolean wifi;
	@Schema(description = "Whether the device has a mobile (GSM/LTE) modem")
	public boolean gsm;
	@Schema(description = "Whether the device has Bluetooth LE")
	public boolean ble;
	@Schema(description = "Whether the device has classic Bluetooth")
	public boolean bluetooth;
	@Schema(description = "Whether the device can act as a WiFi access point")
	public boolean wifiApMode;
	@Schema(description = "Whether the device can provision an eSIM")
	public boolean eSimProvisioning;
	@Schema(description = "Whether the device supports two-way audio over the web socket stream")
	public boolean wss2WayAudio;
	@Schema(description = "Whether two-way audio has echo cancellation")
	public boolean wss2WayAudioAEC;
	@Schema(description = "Whether the companion app can connect through legacy WiFi Direct")
	public boolean caConnModeLegacyWifiDirect;
}
