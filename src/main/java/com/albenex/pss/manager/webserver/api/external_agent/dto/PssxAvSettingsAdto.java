/*
 * Audio and video settings for stored and streamed media: frame rate, height caps, clip length
 * bounds, codec preferences, timecode track, gain, muting, stabilisation and image tuning. Boxed
 * types leave unset values null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PssxAvSettingsAdto {
  public Integer framesPerSecond;
  public Integer storedMaxHeight;
  public Boolean enhancedNightVision;

  public String storedTimecodeTrack;
  public PssxTimecodeTrackConfig storedTimecodeTrackEx;

  public Integer storedMinSeconds;
  public Integer storedMaxSeconds;

  public List<String> storedPreferredAudioCodecs;
  public List<String> storedPreferredVideoCodecs;

  public String videoOptimisationHint;
  public String storedDisable;
  public String streamedDisable;

  public Integer streamedMaxHeight;
  public Integer audioGainAdjDb;
  public String startMuted;
  public Boolean imageStabilisation;
  /**
   * The JSON name differs from the field name.
   */
  @SerializedName("autoExposureTargetIso")
  public Integer exposureSetting;
  @SerializedName("imageTuningProfile")
  public String videoTuningProfile;
  /**
   * Starts true, so input that omits this key keeps it true.
   */
  public Boolean storeMultipleAudioStreams = true;
  public PssxImageSettingsAdto imageSettings;
}
