/*
 * Holds the settings of a body-worn device profile as public fields. They cover working mode,
 * programmable button assignments, LED and alert feedback, peer-assisted recording, mute and
 * privacy permissions, and sensors. The class declares no serialization hooks, so its fields are
 * read and written as they stand, without the legacy conversion the vehicle profiles perform.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class DeviceProfileSvxConfigAdto extends DeviceProfileWgBwcCommonProperties
{
  public static enum DeviceProfileWorkingMode
  {
    APX_VIDEO_RSP, BODY_CAMERA_ONLY, APX_RSP_ONLY

  }

  /**
   * Has no initializer, so a new instance holds null here.
   */
  public DeviceProfileWorkingMode workingMode;

  public static enum DeviceProfileUploadEventMode
  {
    AUTO, NONE
  }

  /*
   * Buttons Defines
   */
  public static enum ProgrammableButtonName
  {
    E_BUTTON, ONE_DOT_BUTTON, TWO_DOTS_BUTTON, THREE_DOTS_BUTTON,
  }

  public static enum ProgrammableButtonFunction
  {
    NONE, MUTE, COVERT, RECORDING, PRIVACY, SAFETY, SNAPSHOT_OR_BOOKMARK
  }

  public static enum ProgrammableButtonOperationMode
  {
    RADIO_USE_ONLY, // Tap to Have PTT
    MOMENTARY_MUTE, // Push for Mute, Release for Unmute
    VIDEO_RECORDING // Tap to Start/Stop Tag Manual Record (Body Worn Camera)
  }

  public static enum LedBrightness
  {
    HIGH, MEDIUM, LOW
  }

  public static enum SoundForAlertNotifications
  {
    VOICE, TONES, NONE
  }

  /**
   * All four fields start null; one instance gives the operation mode and the short- and
   * long-press functions of one named button.
   */
  public static class DeviceProfileButtonAssignment
  {
    public ProgrammableButtonName name;
    public ProgrammableButtonOperationMode operationMode;
    public ProgrammableButtonFunction shortPressFunction;
    public ProgrammableButtonFunction longPressFunction;
  }

  public static class DeviceProfileProgrammableButtonsConfiguration
  {
    public Double longPressDuration = 3.0D;
    /**
     * Has no initializer, so the list is null, not empty, until something assigns it.
     */
    public List<DeviceProfileButtonAssignment> programmableButtonsList;
  }

  /**
   * Each profile instance gets its own buttons configuration object, so changing one profile's
   * buttons never affects another.
   */
  public DeviceProfileProgrammableButtonsConfiguration programmableButtonsConfiguration =
      new DeviceProfileProgrammableButtonsConfiguration();

  public boolean batteryMismatch = false;

  public boolean autoBootToChargeOnlyModeEnabled = false;

  // wifi
  public DeviceProfileUploadEventMode wifiEnableUploadMode = DeviceProfileUploadEventMode.NONE;

  // PAR
  public boolean parEnabled = false;
  public int parBeaconTimeoutMs = 300000; // 300000ms = 5minutes
  public int parSensitivityRangeRssi = -120;
  /**
   * 120000 ms is 2 minutes. These PAR fields resemble the vehicle base class's fields but are
   * separate, since this class does not extend it.
   */
  public int parUndockDelayMs = 120000;
  /**
   * Reuses the group-type enum from DeviceProfileWgConfigAdto, so both profile families accept the
   * same values.
   */
  public DeviceProfileWgConfigAdto.PeerAssistedRecordingGroupType parGroupType =
      DeviceProfileWgConfigAdto.PeerAssistedRecordingGroupType.AGENCY_WIDE;
  public int parTagSyncTimeoutSeconds = 0;

  // Svx properties
  public LedBrightness ledBrightness = LedBrightness.LOW;
  public SoundForAlertNotifications soundForAlertNotifications = SoundForAlertNotifications.VOICE;
  public boolean enableLedForAlert = true;
  public boolean enableRecordingLed = false;
  public boolean enableLedIndicatorDeviceActive = false;
  public boolean enableVibrate = true;
  public boolean autoReduceBrightness = true;

  // This flag will allow the user to unmute the Blue Tone when the radio is in covert mode
  public boolean otherAllowCovertModeWithFrontSpeakerAudio = false;

  // Rec
  public boolean forwardToRadio = false;
  public boolean disableFrontLedIndicatorRecordingStatus = false;

  public boolean deviceAllowMomentaryMute = false;
  public boolean devicePriCtrlAllowMomentaryMute = false;
  public boolean devicePriCtrlAllowContinuousMute = false;
  public boolean devicePriCtrlAllowPrivacyMode = false;
  public int recPrivacyModeDurationLimit = 0;
  public int recAlertWhenPrivacyModeInUse = 0; // Set to Off by default

  // MRC support
  public boolean autoUnmuteOnEvent = false;

  // Sensor support
  public boolean sensorsEnabled = false;

  /**
   * Construction runs the field initializers first and setDefaults second, so any value
   * setDefaults assigns overrides the initializers above.
   */
  public static DeviceProfileSvxConfigAdto getDefault()
  {
    DeviceProfileSvxConfigAdto configuration = new DeviceProfileSvxConfigAdto();
    configuration.setDefaults();
    return configuration;
  }
}
