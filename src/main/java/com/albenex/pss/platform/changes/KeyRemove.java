package com.albenex.pss.platform.changes;

/**
 * Platform change that removes the platform key with the given ID from the target.
 */
public class KeyRemove extends PlatformChange {
	private static final long serialVersionUID = 1L;

	public final String keyId;

	public KeyRemove(String keyId) {
		this.keyId = keyId;
	}
}
