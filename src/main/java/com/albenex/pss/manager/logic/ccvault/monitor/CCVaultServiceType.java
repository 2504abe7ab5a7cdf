package com.albenex.pss.manager.logic.ccvault.monitor;

/**
 * A service of the cloud vault whose synchronisation is tracked.
 */
public enum CCVaultServiceType {
	CONFIGURATION,
	FIRMWARE,
	TAGS,
	UPLOAD
}
