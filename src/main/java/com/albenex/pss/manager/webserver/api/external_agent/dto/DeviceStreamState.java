package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * Whether a device stream (web socket or WebRTC) is available.
 */
public enum DeviceStreamState {
	available,
	unavailable
}
