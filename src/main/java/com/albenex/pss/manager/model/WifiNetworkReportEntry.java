package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One of the Wi-Fi networks an operator gets from their own networks and those of their groups,
 * with the users and groups it comes from. When several of them have a network with the same
 * SSID, the first one is kept and the others only add to its sources.
 */
public class WifiNetworkReportEntry {

	public final WifiNetworkWithStaticIp network;
	/** The users and groups that have the network, the first being the one whose copy is used. */
	public final List<PssUserOrGroup> sources = new ArrayList<>();

	public WifiNetworkReportEntry(WifiNetworkWithStaticIp network, PssUserOrGroup source) {
		this.network = network;
		if (source != null)
			this.sources.add(source);
	}

	/** One entry for each network, each with the given source; an empty list for null. */
	public static List<WifiNetworkReportEntry> wrap(Collection<WifiNetworkWithStaticIp> networks, PssUserOrGroup source) {
		List<WifiNetworkReportEntry> entries = new ArrayList<>();
		if (networks != null) {
			for (WifiNetworkWithStaticIp network : networks)
				entries.add(new WifiNetworkReportEntry(network, source));
		}
		return entries;
	}

	@Override
	public String toString() {
		return network + " from " + sources.size() + " source(s)";
	}
}
