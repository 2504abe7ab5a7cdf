package com.albenex.pss.platform;

import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.platform.changes.ManagerChange;
import com.albenex.pss.platform.changes.PlatformChange;

/**
 * What a platform key may sign: a request is only applied when a valid signature comes from a key
 * holding the capability of every change in it. unrecognised stands for a name this build does
 * not know (read from a newer key file) and is never needed or granted.
 * <p>
 * The names are those given to --caps; there is one capability per kind of change.
 */
public enum PlatformCapability {
	keys,
	firmware,
	command,
	manager,
	unrecognised;

	/** The capability a key needs to sign the change; unrecognised for an unknown kind. */
	public static PlatformCapability requiredFor(PlatformChange change) {
		if (change instanceof KeyAdd || change instanceof KeyRemove) return keys;
		if (change instanceof FirmwareUpgrade) return firmware;
		if (change instanceof Command) return command;
		if (change instanceof ManagerChange) return manager;
		return unrecognised;
	}
}
