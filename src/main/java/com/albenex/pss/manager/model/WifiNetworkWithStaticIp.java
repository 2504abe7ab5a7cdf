package com.albenex.pss.manager.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.Type;

/**
 * One of a user's own Wi-Fi networks, with the static IP configuration the device uses on it
 * (null to obtain an address automatically). The IP configuration is stored as JSON.
 */
@Embeddable
public class WifiNetworkWithStaticIp implements Serializable {
	private static final long serialVersionUID = 1L;

	private WifiNetwork wifiNetwork = new WifiNetwork();
	private StaticIpAddressConfig staticIpAddressConfig;

	public WifiNetworkWithStaticIp() {
	}

	public WifiNetworkWithStaticIp(WifiNetwork wifiNetwork, StaticIpAddressConfig staticIpAddressConfig) {
		this.wifiNetwork = wifiNetwork;
		this.staticIpAddressConfig = staticIpAddressConfig;
	}

	@Embedded
	public WifiNetwork getWifiNetwork() {
		return wifiNetwork;
	}

	public void setWifiNetwork(WifiNetwork wifiNetwork) {
		this.wifiNetwork = wifiNetwork;
	}

	@Type(StaticIpAddressConfig.StaticIpAddressConfigUserType.class)
	@Column(name = "static_ip_address_config")
	public StaticIpAddressConfig getStaticIpAddressConfig() {
		return staticIpAddressConfig;
	}

	public void setStaticIpAddressConfig(StaticIpAddressConfig staticIpAddressConfig) {
		this.staticIpAddressConfig = staticIpAddressConfig;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WifiNetworkWithStaticIp that && Objects.equals(wifiNetwork, that.wifiNetwork)
				&& Objects.equals(staticIpAddressConfig, that.staticIpAddressConfig);
	}

	@Override
	public int hashCode() {
		return Objects.hash(wifiNetwork, staticIpAddressConfig);
	}

	/** Names the network and whether it has a static address, without the key. */
	@Override
	public String toString() {
		return String.valueOf(wifiNetwork) + (staticIpAddressConfig == null ? "" : " static " + staticIpAddressConfig);
	}
}
