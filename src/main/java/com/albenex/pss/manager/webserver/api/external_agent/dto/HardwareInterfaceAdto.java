package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A network interface of a device's hardware: its type and MAC address.
 */
public class HardwareInterfaceAdto {
	/** The interface types; the type field holds one of these names. */
	public enum HardwareInterfaceTypes {
		WIFI
	}

	@Schema(description = "The interface type, such as WIFI")
	public String type;

	@Schema(description = "The MAC address of the interface")
	public String mac;
}
