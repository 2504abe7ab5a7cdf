package com.albenex.pss.manager.logic.device.pss2;

/**
 * One video input of a PSS2-family recorder, which gets its own codec settings file. The primary
 * input writes the base file name; the others add their input id to it.
 */
public final class DeviceInput {
	private final int inputId;
	private final boolean primary;

	public DeviceInput(int inputId, boolean primary) {
		this.inputId = inputId;
		this.primary = primary;
	}

	public int getInputId() {
		return inputId;
	}

	public boolean isPrimary() {
		return primary;
	}

	@Override
	public String toString() {
		return "input " + inputId + (primary ? " (primary)" : "");
	}
}
