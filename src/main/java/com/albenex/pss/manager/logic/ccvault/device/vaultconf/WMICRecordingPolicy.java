/*
 * Holds three recording flags used by WirelessMics.recordingPolicy.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

public class WMICRecordingPolicy {

  public boolean automaticRecording;
  public boolean startBothRecording;
  public boolean autoStopRecording;

}
