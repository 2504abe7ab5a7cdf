package com.albenex.pss.manager.model;

/**
 * The state of an upgrade of a device on legacy firmware, as the device reports it: Unknown when the
 * device does not report one (it then has no fast upgrade), Busy while the upgrade runs.
 */
public enum LegacyUpgradeStatus {
	Unknown,
	Busy
}
