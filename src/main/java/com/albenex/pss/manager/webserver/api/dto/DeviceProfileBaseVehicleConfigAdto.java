/*
 * Holds the settings shared by vehicle device profiles as public fields with defaults, on top of
 * the general WG profile fields it inherits. Its Gson hooks keep two forms of some settings
 * consistent. After parsing, upgradeFields copies each legacy value into its newer field only when
 * the input named the legacy field and not the newer one, and populateLegacyFields then rewrites
 * every legacy field from the newer value, so the newer fields decide. Before writing, only
 * populateLegacyFields runs, so the legacy values written agree with the newer ones.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

public class DeviceProfileBaseVehicleConfigAdto extends DeviceProfileWgConfigAdto
    implements GsonObjectWithAdvancedSerialization
{
  // general
  public DeviceProfileWGTemperatureUnit temperatureUnit = DeviceProfileWGTemperatureUnit.CELSIUS;
  public DeviceProfileWGDistanceUnit distanceUnit = DeviceProfileWGDistanceUnit.METRIC;

  // ai
  public boolean autoLogoutOnShutdown = false;

  public boolean aiEnabled = false;
  public boolean aiAlprEnabled = false;
  /**
   * The show-plate and review-permission enums are nested in the M500 subclass but used here, so
   * every vehicle profile shares those two types.
   */
  public DeviceProfileM500ConfigAdto.DeviceProfileWGShowPlateDetections aiShowPlateDetections =
      DeviceProfileM500ConfigAdto.DeviceProfileWGShowPlateDetections.NEVER;
  public boolean aiBackseatDetectionEnabled = false;
  public boolean aiPreventUserOverride = false;

  // location
  public boolean gpsIncludeVehicleSpeedInMetadataFile = true;

  // other
  public boolean inCarCanEditDateTime = false;
  public DeviceProfileM500ConfigAdto.DeviceProfileWGReviewPermission inCarReviewPermission =
      DeviceProfileM500ConfigAdto.DeviceProfileWGReviewPermission.CURRENT_SESSION;

  // power
  public boolean pwrStartDvrOnIgnition = true; // force true for new configurations
  public boolean pwrStopDvrOnIgnition = true; // force true for new configurations
  public boolean pwrCanStopDvrWhileIgnitionOn = false;
  public boolean pwrStopOnIgnitionShutdownTimer = false;

  public Integer pwrIgnitionShutdownDeviceTimeout = 1800;
  public Integer pwrIgnitionShutdownWirelessTimeout = 1800;

  // event
  public boolean userLoginRequired = false;
  public boolean cameraIncludeBackgroundVideo = false;

  public boolean autoOnLights = false;
  /**
   * A derived value: populateLegacyFields sets it to autoOnLightsDelay != 0 after every parse and
   * before every write, and upgradeFields reads it only when autoOnLightsDelay was missing from
   * the input. The Siren, Aux1 and Aux2 flags follow the same rule.
   */
  @Deprecated // Replaced by autoOnLightsDelay
  public boolean autoOnLightsUseDelay = false;
  public int autoOnLightsDelay = 0;
  public boolean autoOnLightsAutoStop = false;

  public boolean autoOnSiren = false;
  @Deprecated // Replaced by autoOnSirenDelay
  public boolean autoOnSirenUseDelay = false;
  public int autoOnSirenDelay = 0;
  public boolean autoOnSirenAutoStop = false;

  public boolean autoOnAux1 = false;
  @Deprecated // Replaced by autoOnAux1Delay
  public boolean autoOnAux1UseDelay = false;
  public int autoOnAux1Delay = 0;
  public boolean autoOnAux1AutoStop = false;

  public boolean autoOnAux2 = false;
  @Deprecated // Replaced by autoOnAux2Delay
  public boolean autoOnAux2UseDelay = false;
  public int autoOnAux2Delay = 0;
  public boolean autoOnAux2AutoStop = false;

  /**
   * populateLegacyFields never recomputes it; upgradeFields reads the parsed value as the shared
   * delay for every event whose legacy UseDelay flag was true.
   */
  @Deprecated // Replaced by autoOnLightsDelay, autoOnSirenDelay, auto...Delay
  public int autoDelay = 0;
  public boolean autoOnCrash = false;
  public int autoOnSpeed = -1;

  // upload
  public String secondaryUploadServer;
  public Integer secondaryUploadServerPort;
  public Boolean secondaryUploadServerLte;
  public String secondaryDnsServer;

  // location
  public boolean locationEnabled = false;

  // streaming
  public boolean streamingEnabled = false;

  // auto stop
  public int autoStopPromptDelay = 5 * 60; // Default to 5 minutes
  public int autoStopMaxEventTime = -1; // Default to -1

  // par
  public boolean parEnabled = false;
  public int parBeaconTimeoutMs = 300000; // 300000ms = 5minutes
  public int detectionThreshold = 1;
  public int parSensitivityRangeRssi = -120;
  public PeerAssistedRecordingGroupType parGroupType = PeerAssistedRecordingGroupType.AGENCY_WIDE;
  public int parTagSyncTimeoutSeconds = 0;

  // security.
  public boolean scMobileSecurityEnabled = false;

  public String scUserPassword = "";
  public String scUserPasswordV2 = "";

  // camera back
  public DeviceProfileWGCamera cameraIp1 = DeviceProfileWGCamera.createDefaultForIP();
  public DeviceProfileWGCamera cameraIp2 = DeviceProfileWGCamera.createDefaultForIP();

  /**
   * Each block tests whether a name was present, not its value, so an input naming the newer field
   * always wins, even with a default value, and an input with neither leaves the initializer.
   * Example: cameraRatfBuffer true and cameraRatfBufferDays 7 with no retention fields gives
   * TIME_WINDOW and 7 window days.
   */
  protected void upgradeFields(Set<String> deserializedFields)
  {
    // ratf buffer replaced by retention policy

    if (!deserializedFields.contains("cameraRatfRetentionPolicy")
        && deserializedFields.contains("cameraRatfBuffer"))
    {
      cameraRatfRetentionPolicy =
          cameraRatfBuffer ? DeviceProfileWGRatfRetentionPolicy.TIME_WINDOW
              : DeviceProfileWGRatfRetentionPolicy.NONE;
    }

    if (!deserializedFields.contains("cameraRatfRetentionPolicyTimeWindowDays")
        && deserializedFields.contains("cameraRatfBufferDays"))
    {
      cameraRatfRetentionPolicyTimeWindowDays = cameraRatfBufferDays;
    }

    // auto delay per event

    if (!deserializedFields.contains("autoOnLightsDelay")
        && deserializedFields.contains("autoOnLightsUseDelay"))
    {
      // Example: autoOnLightsUseDelay true with autoDelay 10 gives a delay of 10; true with
      // autoDelay 0 gives 0, and populateLegacyFields then turns the flag back to false.
      autoOnLightsDelay = autoOnLightsUseDelay ? autoDelay : 0;
    }

    if (!deserializedFields.contains("autoOnSirenDelay")
        && deserializedFields.contains("autoOnSirenUseDelay"))
    {
      autoOnSirenDelay = autoOnSirenUseDelay ? autoDelay : 0;
    }

    if (!deserializedFields.contains("autoOnAux1Delay")
        && deserializedFields.contains("autoOnAux1UseDelay"))
    {
      autoOnAux1Delay = autoOnAux1UseDelay ? autoDelay : 0;
    }

    if (!deserializedFields.contains("autoOnAux2Delay")
        && deserializedFields.contains("autoOnAux2UseDelay"))
    {
      autoOnAux2Delay = autoOnAux2UseDelay ? autoDelay : 0;
    }
  }

  /**
   * Overwrites each deprecated field from its newer counterpart, discarding what it held. A
   * CHECKOUT policy becomes cameraRatfBuffer false, and any non-zero delay, negative included,
   * becomes a true flag.
   */
  protected void populateLegacyFields()
  {
    cameraRatfBuffer =
        cameraRatfRetentionPolicy == DeviceProfileWGRatfRetentionPolicy.TIME_WINDOW;
    // Unboxes the Integer, so cameraRatfRetentionPolicyTimeWindowDays must not be null when this
    // runs.
    cameraRatfBufferDays = cameraRatfRetentionPolicyTimeWindowDays;

    autoOnLightsUseDelay = autoOnLightsDelay != 0;
    autoOnSirenUseDelay = autoOnSirenDelay != 0;
    autoOnAux1UseDelay = autoOnAux1Delay != 0;
    autoOnAux2UseDelay = autoOnAux2Delay != 0;
  }

  /**
   * Per-microphone settings; the vehicle subclasses give each mic slot its own instance with its
   * own name.
   */
  public static class DeviceProfileVehicleMic
  {
    public boolean canMute = false;
    public DeviceProfileWGMicRecording recording = DeviceProfileWGMicRecording.ALWAYS;
    public boolean unmuteOnRecording = true;
    public String customMicName;

    /**
     * Leaves customMicName null but keeps the other field defaults.
     */
    protected DeviceProfileVehicleMic()
    {
    }

    public DeviceProfileVehicleMic(String customMicName)
    {
      this.customMicName = customMicName;
    }
  }

  @Override
  /*Can be used to upgrade fields after deserialization*/
  public void afterGsonDeserialize(Set<String> deserializedFields,
      Map<String, JsonElement> skippedFields)
  {
    // Order matters: legacy values must be copied forward before populateLegacyFields overwrites
    // them from the newer fields, or the legacy input would be lost.
    upgradeFields(deserializedFields);
    populateLegacyFields();
  }

  @Override
  /*Use to backward support backend data before serialization*/
  public void beforeGsonSerialize()
  {
    // Only the legacy side is refreshed; the newer fields are written as they stand.
    populateLegacyFields();
  }
}
