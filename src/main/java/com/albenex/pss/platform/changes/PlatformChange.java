package com.albenex.pss.platform.changes;

import java.io.Serializable;

/**
 * One change carried by a platform change request (a key add or remove, a firmware upgrade, a
 * command to run, or a manager settings change). A request holds any number of them, applied in
 * the order they were added.
 */
public abstract class PlatformChange implements Serializable {
	private static final long serialVersionUID = 1L;

	protected PlatformChange() {
	}
}
