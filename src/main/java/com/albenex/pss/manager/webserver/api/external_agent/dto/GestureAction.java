package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The press action of a gesture (click or hold) and the legacy recording actions that older gesture upgrades name.
 */
public enum GestureAction {
	CLICK,
	HOLD,
	START_RECORDING,
	STOP_RECORDING,
	TOGGLE_RECORDING,
	BOOKMARK,
	TOGGLE_COVERT_MODE,
	CONNECT_PERIPHERAL
}
