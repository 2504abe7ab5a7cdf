package com.albenex.pss.manager.json;

/**
 * The state of a device's clock synchronisation with the server, as the device reports it.
 * unknown stands for a state this server does not recognise.
 */
public enum ClockSyncClientState {
    disabled,
    unsynchronised,
    synchronised,
    unknown
}
