/*
 * Describes one camera channel of the in-car system as Gson reads it from the vault configuration;
 * each enum constant is read from either its display spelling or its constant name, and is written
 * back in the display spelling.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.google.gson.annotations.SerializedName;

/**
 * One camera channel.
 */
public class VideoChannel {

  /**
   * Camera model on the channel; NONE leaves the channel unused.
   */
  public static enum CameraType {
    /**
     * Both "None" and "NONE" read as NONE; Gson writes it as "None".
     */
    @SerializedName(value="None", alternate = {"NONE"})
    NONE,
    @SerializedName(value="GPCF-673A1GN", alternate = {"GPCF_673A1GN"})
    GPCF_673A1GN,
    @SerializedName(value="GPCR-673A1GN", alternate = {"GPCR_673A1GN"})
    GPCR_673A1GN;
  }

  /**
   * Where the channel's audio is taken from.
   */
  public static enum AudioSource {
    @SerializedName(value="None", alternate = {"NONE"})
    NONE,
    @SerializedName(value="Camera 1", alternate = {"CAMERA1"})
    CAMERA1,
    @SerializedName(value="Camera 2", alternate = {"CAMERA2"})
    CAMERA2,
    @SerializedName(value="Camera 3", alternate = {"CAMERA3"})
    CAMERA3,
    @SerializedName(value="Camera 4", alternate = {"CAMERA4"})
    CAMERA4,
    /**
     * WMIC also accepts lowercase "wmic", while the camera sources accept only their constant
     * names as the alternate spelling.
     */
    @SerializedName(value="WMIC", alternate = {"wmic"})
    WMIC;
  }

  public String name;
  public CameraType type;
  public AudioSource audio;
  public boolean liveAudio;
  public boolean liveView;
  public boolean rearFacing;

}
