/*
 * Pairs a device configuration with its version number.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

public class CCVaultConfigVersion {
  public CCVaultDeviceConfig config;
  public long version;
}
