/*
 * Holds the left and right WMIC presence flags, the separate-file audio flag, the recording policy
 * and the mute behaviour.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.google.gson.annotations.SerializedName;

public class WirelessMics {

  public static enum MuteConfig {
    /**
     * NOTHING is written as "Disabled" and is read from that label, from "nothing" or from
     * "NOTHING", so lowercase input also parses.
     */
    @SerializedName(value="Disabled", alternate = {"nothing", "NOTHING"})
    NOTHING,
    @SerializedName(value="This WMIC only", alternate = {"THIS_ONLY"})
    THIS_ONLY,
    @SerializedName(value="All WMIC", alternate = {"ALL_WMIC"})
    ALL_WMIC,
    @SerializedName(value="All Audio", alternate = {"ALL_AUDIO"})
    ALL_AUDIO;
  }

  public boolean leftWmicPresent;
  public boolean rightWmicPresent;
  public boolean wmicAudioInSeparateFile;
  public WMICRecordingPolicy recordingPolicy;
  public MuteConfig muteConfig;

}
