/*
 * Sent from coreGrid to a worker to say which parts of shared config changed: each boolean marks
 * one area, and the two strings carry a new password hash or group key.
 */
package com.albenex.pss.manager.logic.grid.dto;

/** An Msg that can be sent from coreGrid to a Worker that indicates some piece of config has changed that the recipient
 * should be aware of.
 */
public class ConfigChangeMsg {
  public String newVehicleAdminPasswordMD5Hash;
  public boolean authRealmConfigChanged;
  public boolean customFieldsUpdated;
  public boolean fipsConfigChanged;
  public boolean emailPropertiesConfigChanged;
  public boolean ccVaultV2ConfigUpdated;
  public boolean vdsServerSettingsUpdated;
  public String newParGroupKey;
  public boolean timecodeTrackConfigChanged;
  /** App icons etc on any device may have changed: should refresh them. */
  public boolean themeResourcesChanged;

  /**
   * The worker's part of a configuration change (ConfigChangeInfo.hasChangesForWorker). The new
   * password hash and group key are not part of ConfigChangeInfo and stay null.
   */
  public static ConfigChangeMsg from(com.albenex.pss.manager.clientserver.ConfigChangeInfo changes) {
    ConfigChangeMsg msg = new ConfigChangeMsg();
    msg.authRealmConfigChanged = changes.authRealmConfigChanged;
    msg.customFieldsUpdated = changes.customFieldsUpdated;
    msg.fipsConfigChanged = changes.fipsConfigChanged;
    msg.emailPropertiesConfigChanged = changes.emailPropertiesConfigChanged;
    msg.ccVaultV2ConfigUpdated = changes.ccVaultV2ConfigUpdated;
    msg.vdsServerSettingsUpdated = changes.vdsServerSettingsUpdated;
    msg.timecodeTrackConfigChanged = changes.timecodeTrackConfigChanged;
    msg.themeResourcesChanged = changes.themeResourcesChanged;
    return msg;
  }
}
