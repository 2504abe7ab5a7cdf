package com.albenex.pss.uifsm;

/**
 * Something a device's user interface state machine does on entering or leaving a state.
 */
public interface Action {
    /** Actions that take no parameters. */
    enum SimpleActions implements Action {
        CANCEL_TIMER
    }
}
