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
}
