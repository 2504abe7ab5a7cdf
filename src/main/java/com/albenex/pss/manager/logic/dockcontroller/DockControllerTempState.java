package com.albenex.pss.manager.logic.dockcontroller;

/**
 * A passing state a dock controller shows while an operation on it runs or just after it ended.
 */
public enum DockControllerTempState {
	CONFIGURATION_STARTED,
	CONFIGURATION_COMPLETE,
	CONFIGURATION_FAILED,
	RESTARTING,
	RESTART_FAILED,
	UPGRADING
}
