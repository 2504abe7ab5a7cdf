/*
 * Top-level device configuration that groups microphone, channel, sensor, pre-recording, password,
 * network and power settings under a schema version.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

public class CCVaultDeviceConfig {

  public int schemaVersion;
  public WirelessMics wirelessMics;
  public Channels channels;
  public Sensors sensors;
  public PreRecordingSettings preRecordingSettings;
  public String msiAdminPasswordHash;
  public String agencyAdminPassword;
  public NetworkPolicy networkPolicy;
  public PowerManagement powerManagement;

}
