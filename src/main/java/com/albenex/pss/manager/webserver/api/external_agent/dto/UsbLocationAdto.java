package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Marks a device location as connected over USB; it carries no data.
 */
public class UsbLocationAdto {
	@Override
	public boolean equals(Object o) {
		return o instanceof UsbLocationAdto;
	}

	@Override
	public int hashCode() {
		return 1;
	}
}
