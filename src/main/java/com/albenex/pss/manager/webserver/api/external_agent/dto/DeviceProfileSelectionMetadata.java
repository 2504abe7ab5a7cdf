package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Objects;

/**
 * The persistent device or Wi-Fi profile selected for a device, as recorded in its configuration
 * metadata: the profile's uuid, its global version, and whether it was selected as the default.
 */
public class DeviceProfileSelectionMetadata {
	public String uuid;
	public Long ver;
	public boolean def;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DeviceProfileSelectionMetadata that)) return false;
		return def == that.def && Objects.equals(uuid, that.uuid) && Objects.equals(ver, that.ver);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid, ver, def);
	}
}
