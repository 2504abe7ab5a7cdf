package com.albenex.pss.manager.logic.licence;

/**
 * Whether a change of the licensed features needs a restart: none, one the server will do by
 * itself, or one the administrator must do.
 */
public enum GlobalLicenceRestartState {
    NONE,
    WILL_RESTART,
    RESTART_REQUIRED
}
