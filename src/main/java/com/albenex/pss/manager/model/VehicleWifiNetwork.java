package com.albenex.pss.manager.model;

import jakarta.persistence.Embeddable;

/**
 * A Wi-Fi network of a vehicle network profile: only the SSID, whether it is hidden, and the
 * password.
 */
@Embeddable
public class VehicleWifiNetwork extends WifiNetworkBase {
	private static final long serialVersionUID = 1L;

	public VehicleWifiNetwork() {
	}

	public VehicleWifiNetwork(VehicleWifiNetwork copy) {
		super(copy);
	}
}
