/*
 * Describes one GPIO input: whether it is enabled, its activation level, the recording action and
 * status text it triggers, and which channel to show live on activation and on deactivation. The
 * nested enums are written as readable labels such as "Channel 1" and can also be read from their
 * constant names.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GPIOInput implements Serializable {

  private static final long serialVersionUID = -8380527674357788537L;

  public static enum ActivationState {
    @SerializedName(value="Low", alternate = {"LOW"})
    LOW,
    @SerializedName(value="High", alternate = {"HIGH"})
    HIGH;
  }

  public static enum ChannelSelection {
    @SerializedName(value="Channel 1", alternate = {"CHANNEL1"})
    CHANNEL1,
    @SerializedName(value="Channel 2", alternate = {"CHANNEL2"})
    CHANNEL2,
    @SerializedName(value="Channel 3", alternate = {"CHANNEL3"})
    CHANNEL3,
    @SerializedName(value="Channel 4", alternate = {"CHANNEL4"})
    CHANNEL4,
    @SerializedName(value="None", alternate = {"NONE"})
    NONE;
  }

  public boolean enabled;
  public String name;
  public ActivationState activation;
  public CCVaultRecordingAction recordingAction;
  public String statusBarText;
  public ChannelSelection liveViewOnActivate;
  public ChannelSelection liveViewOnDeactivate;


}
