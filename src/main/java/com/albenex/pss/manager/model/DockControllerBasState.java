package com.albenex.pss.manager.model;

/**
 * What a dock controller reports about its real time access (RTA) set up, as sent by its agent
 * (the names are part of the agent protocol). The controller first gets a short lived bootstrap
 * key, swaps it for its own API key, and is then active.
 */
public enum DockControllerBasState {
	/** Nothing has been reported yet. */
	Unknown(false),
	/** RTA is not set up on the controller. */
	NotConfigured(false),
	/** The controller holds the bootstrap key and is swapping it for its own key. */
	Bootstrapping(false),
	/** The controller holds its own API key but RTA is not running. */
	Configured(true),
	/** The controller holds its own API key and RTA is running. */
	Active(true),
	/** The controller holds its own API key but RTA failed. */
	Error(true);

	private final boolean apiKey;

	DockControllerBasState(boolean apiKey) {
		this.apiKey = apiKey;
	}

	/** True once the controller has replaced the bootstrap key with its own API key. */
	public boolean hasApiKey() {
		return apiKey;
	}
}
