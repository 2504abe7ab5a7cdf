package com.albenex.pss.discovery.external_agent.dto;

/**
 * Why a device's connection state changed; a USB reset means the device re-enumerated rather than left.
 */
public enum ExternalAgentDeviceStatusChangeReason {
	USB_RESET
}
