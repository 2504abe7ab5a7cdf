package com.albenex.devAgent;

/**
 * The firmware upgrade progress a device agent reports for its device.
 */
public enum DevAgentUpgradeState {
   READY_TO_UPGRADE,
   DOWNLOADING,
   CHECKING,
   WRITING,
   REBOOTING
}
