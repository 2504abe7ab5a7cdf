package com.albenex.pss.manager.logic.ccvault.monitor;

/**
 * Two-valued connection state: not connected or connected.
 */
public enum ConnectionState {
    NOT_CONNECTED, CONNECTED
}
