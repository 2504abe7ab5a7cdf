package com.albenex.pss.manager.logic.device;

/**
 * How a device's live stream can be viewed: over the web socket stream, over WebRTC, or not at all.
 */
public enum DeviceStreamAvailability {
	NONE,
	WS,
	WEBRTC
}
