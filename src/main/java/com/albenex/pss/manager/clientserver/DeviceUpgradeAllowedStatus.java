package com.albenex.pss.manager.clientserver;

/**
 * Whether a firmware image may be put on a device running a given firmware version.
 */
public enum DeviceUpgradeAllowedStatus {
    ALLOWED,
    DOWNGRADE_INCOMPATIBLE,
    UPGRADE_INCOMPATIBLE
}
