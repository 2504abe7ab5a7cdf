package com.albenex.pss.manager.logic.grid;

/**
 * The state of a grid worker as the core sees it.
 */
public enum GridWorkerState {
    DISCONNECTED,
    READY,
    FROZEN
}
