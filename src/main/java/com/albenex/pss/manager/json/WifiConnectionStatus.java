package com.albenex.pss.manager.json;

/**
 * The connection state a device reports for its wifi interface.
 */
public enum WifiConnectionStatus {
    disconnected,
    connecting,
    connected
}
