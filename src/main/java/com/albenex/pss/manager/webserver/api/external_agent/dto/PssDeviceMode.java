package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The mode a device is in, as its agent reports it; the names are the wire values.
 */
public enum PssDeviceMode {
	discovered
}
