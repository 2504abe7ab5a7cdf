package com.albenex.pss.manager.logic.device.stream.albenex;

/**
 * Text commands on a device stream web socket (server to device), also used by the live view
 * web socket to ask for two-way audio to start and stop.
 * <p>
 * Each command is sent as its lower-case name.
 */
public enum StreamCommand {
	START("start"),
	DISCONNECT("disconnect"),
	BACKSTART("backstart"),
	BACKSTOP("backstop");

	private final String commandString;

	StreamCommand(String commandString) {
		this.commandString = commandString;
	}

	public String getCommandString() {
		return commandString;
	}
}
