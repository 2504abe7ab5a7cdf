package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.webserver.api.dto.NetworkConfigurationAdto;

import lombok.EqualsAndHashCode;

/**
 * The static network settings of a dock controller (its address with prefix length, its gateway and DNS
 * servers); a dock controller without them uses DHCP. Carried as JSON to and from the web client and the
 * dock controller.
 */
@EqualsAndHashCode
public class StaticNetworkOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	/** e.g. 192.0.2.10/24 */
	public String address;
	public String gateway;
	public List<String> dnsServers = new ArrayList<>();

	/**
	 * A copy of the static options of a web API network configuration; null when it has none (DHCP).
	 */
	public static StaticNetworkOptions fromAdto(NetworkConfigurationAdto adto) {
		if (adto == null || adto.staticOptions == null) {
			return null;
		}
		StaticNetworkOptions copy = new StaticNetworkOptions();
		copy.address = adto.staticOptions.address;
		copy.gateway = adto.staticOptions.gateway;
		copy.dnsServers = adto.staticOptions.dnsServers == null ? new ArrayList<>() : new ArrayList<>(adto.staticOptions.dnsServers);
		return copy;
	}
}
