/*
 * A plain Error subclass with message-only and message-with-cause constructors, so callers need no
 * throws clause.
 */
package com.albenex.pss.manager.logic.device.pss2;

public class DeviceSessionStateError extends Error {

	private static final long serialVersionUID = 8577531065376157729L;

	public DeviceSessionStateError(String msg) {
		super(msg);
	}
	
	public DeviceSessionStateError(String msg, Throwable cause) {
		super(msg, cause);
	}

}
