/*
 * Holds accelerometer yaw and acceleration values, a recording action and status text.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

public class Accelerometer {
  public double yaw;
  public double acceleration;
  public CCVaultRecordingAction recordingAction;
  public String statusBarText;

}
