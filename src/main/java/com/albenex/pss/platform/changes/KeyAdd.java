package com.albenex.pss.platform.changes;

import com.albenex.pss.platform.PlatformKey;

/**
 * Platform change that installs a platform key (its public part) on the target, so requests
 * signed with the matching private key are accepted there.
 */
public class KeyAdd extends PlatformChange {
	private static final long serialVersionUID = 1L;

	public final PlatformKey key;

	public KeyAdd(PlatformKey key) {
		this.key = key;
	}
}
