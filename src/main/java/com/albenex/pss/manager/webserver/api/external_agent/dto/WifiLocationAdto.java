/*
 * Holds the network a device reports being connected to, and compares two locations by that
 * network alone.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.WifiSSID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * A WiFi device location: the network the device is connected to.
 */
public class WifiLocationAdto {
	@Schema(description = "The SSID of the network the device is connected to")
	public WifiSSID connectedSsid;

	@Override
	public boolean equals(Object o) {
		// Accepts subclasses too; a null connectedSsid equals only another null one.
		return o instanceof WifiLocationAdto && Objects.equals(connectedSsid, ((WifiLocationAdto) o).connectedSsid);
	}

	@Override
	public int hashCode() {
		// A null SSID hashes to 0, which matches equals treating two nulls as equal.
		return Objects.hashCode(connectedSsid);
	}
}
