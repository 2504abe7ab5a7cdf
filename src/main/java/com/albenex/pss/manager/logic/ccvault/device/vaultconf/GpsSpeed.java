/*
 * Holds GPS speed display and threshold settings, the recording action and the units; units
 * serialize as MPH or KPH.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.google.gson.annotations.SerializedName;

public class GpsSpeed {

  public static enum SpeedUnits {
    @SerializedName("MPH")
    MPH,
    @SerializedName("KPH")
    KPH;
  }

  public boolean showSpeed;
  public int thresholdSpeed;
  public CCVaultRecordingAction recordingAction;
  public SpeedUnits speedUnits;

}
