package com.albenex.pss.manager.logic.fips;

/**
 * The outcome of starting the FIPS proxy process.
 */
public enum FIPSProcessState {
    RUNNING,
    LISTEN_PORT_IN_USE,
    EXITED_WITHOUT_ERROR,
    EXITED_WITH_ERROR
}
