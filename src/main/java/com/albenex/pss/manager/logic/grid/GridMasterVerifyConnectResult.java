package com.albenex.pss.manager.logic.grid;

/**
 * Outcome of checking a master's websocket address.
 */
public enum GridMasterVerifyConnectResult {
	SUCCESS, // We connected to a master with the correct ID
	CONNECTED_WRONG_ID, // We were able to connect but master has wrong ID
	FAILURE; // Could not connect
}
