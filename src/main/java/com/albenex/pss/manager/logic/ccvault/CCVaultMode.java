package com.albenex.pss.manager.logic.ccvault;

/**
 * How the server works with the cloud vault: as a version 1 device, or with the version 2 evidence or server API.
 */
public enum CCVaultMode {
	V1_DEVICE,
	V2_EVIDENCE,
	V2_SERVER
}
