/*
 * Holds the settings shared by wearable-camera configurations and keeps the legacy RATF buffer
 * fields inherited from the parent in step with the newer retention-policy fields across Gson
 * round trips. After deserialization, upgradeFields first copies legacy-only input onto the newer
 * fields, and then populateLegacyFields rewrites the legacy fields from them. Before serialization
 * only that back-fill runs, so outgoing JSON always carries both forms. setDefaults gives a fresh
 * profile its baseline values.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Set;

/**
 * The base dto for all fields which are common across configurations for wearable cameras.
 */
public class DeviceProfileWgBwcCommonProperties extends DeviceProfileWgConfigAdto implements GsonObjectWithAdvancedSerialization {

  public enum DeviceProfileWGUploadEventType {
    CRITICAL,
    ALL
  }

  public boolean scSecurityEnabled;
  public String scAdminPassword;
  public String scAdminPasswordV2;
  public boolean scMobileSecurityEnabled;
  public String scMobileAdminPassword;
  public String scMobileAdminPasswordV2;
  public boolean gpsForceOff;
  public boolean cameraStartConfirmation;
  public int cameraStopButtonHoldSecs;
  public int cameraStartButtonHoldSecs;
  public boolean enableHdr;
  public DeviceProfileWgConfigAdto.DeviceProfileWGMicRecording primaryMicMode;
  public boolean allowPrimaryMicContinuousMute;
  public boolean allowPrimaryMicMute;
  public int maxMicContinuousMute;
  public int mutePeriodicAlert;
  public boolean allowBookmarks;
  public boolean allowSnapshots;
  public boolean wifiEnableLocationReporting;
  public boolean wifiEnableStreaming;
  public DeviceProfileWGUploadEventType wifiUploadEventType;
  public boolean smartControlEnabled;
  public boolean apxRadioIntegration;

  public DeviceProfileWgBwcCommonProperties() {
  }

  /**
   * Assigns every field declared here and also resets the inherited preEventRecording. Passwords
   * become empty strings, not null, and by default the mic may be muted but not held muted.
   */
  public void setDefaults() {
    scSecurityEnabled = false;
    scAdminPassword = "";
    scAdminPasswordV2 = "";
    scMobileSecurityEnabled = false;
    scMobileAdminPassword = "";
    scMobileAdminPasswordV2 = "";
    gpsForceOff = false;
    cameraStartConfirmation = false;
    cameraStopButtonHoldSecs = 0;
    cameraStartButtonHoldSecs = 0;
    primaryMicMode = DeviceProfileWgConfigAdto.DeviceProfileWGMicRecording.ALWAYS;
    allowPrimaryMicContinuousMute = false;
    allowPrimaryMicMute = true;
    maxMicContinuousMute = 0;
    mutePeriodicAlert = 0;
    allowBookmarks = false;
    allowSnapshots = false;
    wifiEnableLocationReporting = false;
    wifiEnableStreaming = false;
    wifiUploadEventType = DeviceProfileWGUploadEventType.ALL;
    smartControlEnabled = true;
    apxRadioIntegration = false;

    // Pre-event recording is off by default
    preEventRecording = 0;
  }

  @Override
  public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields) {
    // Order matters because populateLegacyFields overwrites cameraRatfBufferDays, so upgrading
    // first keeps the legacy days. For example, input with only cameraRatfBufferDays 7 sets the
    // window to 7, then sets the buffer days back to 7.
    upgradeFields(deserializedFields);
    populateLegacyFields();
  }

  @Override
  public void beforeGsonSerialize() {
    populateLegacyFields();
  }

  /**
   * Decides by which JSON keys were present, not by their values, so these string keys must match
   * the incoming field names exactly.
   */
  private void upgradeFields(Set<String> deserializedFields) {
    // Input with only the legacy RATF buffer field gets the "none" retention policy.
    if (!deserializedFields.contains("cameraRatfRetentionPolicy")) {
      if (deserializedFields.contains("cameraRatfBuffer")) {
        // Applies whatever value cameraRatfBuffer held, true or false.
        cameraRatfRetentionPolicy = DeviceProfileWGRatfRetentionPolicy.NONE;
      }
    }

    // Input with only the legacy RATF buffer days takes them as the retention policy time window.
    if (!deserializedFields.contains("cameraRatfRetentionPolicyTimeWindowDays")) {
      if (deserializedFields.contains("cameraRatfBufferDays")) {
        cameraRatfRetentionPolicyTimeWindowDays = cameraRatfBufferDays;
      }
    }
  }

  private void populateLegacyFields() {
    // Back-fill out-of-date fields; RATF buffering is always disabled.
    cameraRatfBuffer = false;
    cameraRatfBufferDays = cameraRatfRetentionPolicyTimeWindowDays;
  }
}
