/*
 * Lists the recording actions a sensor can trigger and maps each one to the matching IvrSensorAdto
 * value. Gson writes each constant as its readable label, such as "Toggle recording". When
 * reading, it accepts either that label or the constant name.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.albenex.pss.manager.webserver.api.dto.IvrSensorAdto;
import com.google.gson.annotations.SerializedName;

public enum CCVaultRecordingAction {
  @SerializedName(value="Force recording while active auto stop", alternate = {"FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP"})
  FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP,
  @SerializedName(value="Force recording while active no stop", alternate = {"FORCE_RECORDING_WHILE_ACTIVE_NO_STOP"})
  FORCE_RECORDING_WHILE_ACTIVE_NO_STOP,
  /**
   * The label is "Record based on level", while the accepted alternate is the constant name
   * RECORDING_BASED_ON_LEVEL.
   */
  @SerializedName(value="Record based on level", alternate = {"RECORDING_BASED_ON_LEVEL"})
  RECORDING_BASED_ON_LEVEL,
  @SerializedName(value="Start recording when active", alternate={"START_RECORDING_WHEN_ACTIVE"})
  START_RECORDING_WHEN_ACTIVE,
  @SerializedName(value="Stop recording when active", alternate = {"STOP_RECORDING_WHEN_ACTIVE"})
  STOP_RECORDING_WHEN_ACTIVE,
  @SerializedName(value="Toggle recording", alternate = {"TOGGLE_RECORDING"})
  TOGGLE_RECORDING,
  @SerializedName(value="None", alternate = {"NONE"})
  NONE;

  public IvrSensorAdto.RecordingAction getIvrRecordingAction() {
    // Each constant maps to the value with the identical name. NONE shares the default branch, so
    // any constant not listed would also map to NONE.
    switch (this) {
      case FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP:
        return IvrSensorAdto.RecordingAction.FORCE_RECORDING_WHILE_ACTIVE_AUTO_STOP;
      case FORCE_RECORDING_WHILE_ACTIVE_NO_STOP:
        return IvrSensorAdto.RecordingAction.FORCE_RECORDING_WHILE_ACTIVE_NO_STOP;
      case RECORDING_BASED_ON_LEVEL:
        return IvrSensorAdto.RecordingAction.RECORDING_BASED_ON_LEVEL;
      case START_RECORDING_WHEN_ACTIVE:
        return IvrSensorAdto.RecordingAction.START_RECORDING_WHEN_ACTIVE;
      case STOP_RECORDING_WHEN_ACTIVE:
        return IvrSensorAdto.RecordingAction.STOP_RECORDING_WHEN_ACTIVE;
      case TOGGLE_RECORDING:
        return IvrSensorAdto.RecordingAction.TOGGLE_RECORDING;
      case NONE:
      default:
        return IvrSensorAdto.RecordingAction.NONE;
    }
  }
}
