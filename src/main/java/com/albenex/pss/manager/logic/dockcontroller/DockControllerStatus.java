/*
 * Enumerates dock controller status values for connection, configuration, restart, firmware
 * upgrade and locked states.
 */
package com.albenex.pss.manager.logic.dockcontroller;

public enum DockControllerStatus {
    Unknown,

    OpenConnected,
    OpenDisconnected,
    ConfiguredConnected,
    ConfiguredDisconnected,

    ConfigStarted,
    ConfigComplete,
    ConfigFailed,

    Restarting,
    RestartFailed,

    FirmwareUpgrade,

    Locked;
}
