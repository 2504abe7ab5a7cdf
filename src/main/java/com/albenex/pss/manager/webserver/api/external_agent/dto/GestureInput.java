package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * A physical input (button) of a device that a gesture is made with.
 */
public enum GestureInput {
	TOP1,
	TOP2,
	SIDE2,
	SIDE3,
	SHOULDER_UP,
	SHOULDER_DOWN
}
