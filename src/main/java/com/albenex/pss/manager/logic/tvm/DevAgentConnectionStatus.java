package com.albenex.pss.manager.logic.tvm;

/**
 * The state of a device agent's connection to the server, as the TVM status shows it.
 */
public enum DevAgentConnectionStatus {
	NONE,
	CONNECTING,
	CONNECTED,
	DISCONNECTED
}
