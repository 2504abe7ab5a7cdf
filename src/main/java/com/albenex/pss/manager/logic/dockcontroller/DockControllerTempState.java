package com.albenex.pss.manager.logic.dockcontroller;

/**
 * A passing state a dock controller shows while an operation on it runs or just after it ended.
 * Each state clears itself after its timeout if nothing replaces it first.
 */
public enum DockControllerTempState {
	CONFIGURATION_STARTED(5 * 60),
	CONFIGURATION_COMPLETE(30),
	CONFIGURATION_FAILED(60),
	RESTARTING(5 * 60),
	RESTART_FAILED(60),
	/** As long as a dock controller upgrade may take. */
	UPGRADING(30 * 60);

	private final int stateTimeoutSecs;

	DockControllerTempState(int stateTimeoutSecs) {
		this.stateTimeoutSecs = stateTimeoutSecs;
	}

	/** How long the state is shown before it clears itself, in seconds. */
	public int getStateTimeoutSecs() {
		return stateTimeoutSecs;
	}
}
