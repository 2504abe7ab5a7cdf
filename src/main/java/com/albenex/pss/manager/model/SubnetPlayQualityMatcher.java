package com.albenex.pss.manager.model;

import java.util.List;

import com.albenex.pss.mediaserver.PlayQuality;

/**
 * The player.subnetPlayQuality setting: the default play quality for a client address is that of the first
 * entry whose subnets hold the address; null when none does (the global player quality then applies).
 */
public class SubnetPlayQualityMatcher {

	private final List<SubnetPlayQuality> subnetQualities;

	public SubnetPlayQualityMatcher(List<SubnetPlayQuality> subnetQualities) {
		this.subnetQualities = List.copyOf(subnetQualities);
	}

	public PlayQuality getPlayQuality(String address) {
		if (address == null) {
			return null;
		}
		for (SubnetPlayQuality subnetQuality : subnetQualities) {
			if (subnetQuality.matches(address)) {
				return subnetQuality.getQuality();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return subnetQualities.toString();
	}
}
