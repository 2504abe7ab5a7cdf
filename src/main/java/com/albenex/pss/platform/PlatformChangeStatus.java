package com.albenex.pss.platform;

/**
 * One status report while a change request is applied.
 */
public class PlatformChangeStatus {
	public enum Type {
		started,
		progress,
		warning,
		failed,
		complete
	}

	public final Type type;
	public final String desc;

	public PlatformChangeStatus(Type type, String desc) {
		this.type = type;
		this.desc = desc;
	}

	@Override
	public String toString() {
		return type + ": " + desc;
	}
}
