package com.albenex.pss.manager.model;

/**
 * Whether and how a device is connected to the server. Stored by ordinal in
 * device.connected_state, which was a boolean: NOT_CONNECTED must stay 0 and DOCKED 1.
 */
public enum DeviceConnectedState {
    NOT_CONNECTED,
    DOCKED,
    CONNECTED_IN_USE,
    CONNECTED_REMOTE;

    /**
     * The state recorded for a device known from another site: connected there or not.
     */
    public static DeviceConnectedState fromBoolRemote(boolean connected) {
        return connected ? CONNECTED_REMOTE : NOT_CONNECTED;
    }

    /** True if connected here or at another site. */
    public boolean isConnected() {
        return this != NOT_CONNECTED;
    }

    /** True if connected to this server, docked or in use. */
    public boolean isLocallyConnected() {
        return this == DOCKED || this == CONNECTED_IN_USE;
    }
}
