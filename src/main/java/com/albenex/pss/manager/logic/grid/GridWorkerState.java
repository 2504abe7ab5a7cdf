package com.albenex.pss.manager.logic.grid;

/**
 * The state of a grid worker as the core sees it: CONNECTED after its hello until it reports
 * ready, READY while it works, INACTIVE when its record is disabled, NOT_LICENSED when the grid
 * is not licensed, WRONG_VERSION when its version differs from the core's, ERROR after it
 * reported a start-up error, FROZEN when it stopped answering, DISCONNECTED when not connected.
 */
public enum GridWorkerState {
    DISCONNECTED,
    CONNECTED,
    READY,
    INACTIVE,
    NOT_LICENSED,
    WRONG_VERSION,
    ERROR,
    FROZEN
}
