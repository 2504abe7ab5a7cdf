/*
 * Defines the settings common to WG device profiles, the enums they use and two nested value types
 * for cameras and streams. Every field is public and most have defaults. DeviceProfileWGCamera has
 * three factories that differ only in which parts they fill, and each call builds new stream
 * objects. This class has no logic of its own for the deprecated retention fields at the end;
 * DeviceProfileBaseVehicleConfigAdto's Gson hooks keep them in step with the newer ones.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceProfileWgConfigAdto
{
  public static final String DeviceProfileWGAuto = "auto";

  public static enum DeviceProfileWGTemperatureUnit
  {
    CELSIUS, FAHRENHEIT
  }

  public static enum DeviceProfileWGDistanceUnit
  {
    METRIC, IMPERIAL
  }

  public static enum DeviceProfileWGResolution
  {
    P1080, P720, P480
  }

  public static enum DeviceProfileWGQuality
  {
    HIGH, MEDIUM, LOW
  }

  public static enum DeviceProfileWGMicRecording
  {
    ALWAYS, ON_VIDEO, NEVER
  }

  public static enum DeviceProfileWGUserPermissions
  {
    ON_OFF, ON, ON_BACKGROUND, ON_OFF_BACKGROUND, FORCE_BACKGROUND
  }

  public static enum DeviceProfileWGRatfRetentionPolicy
  {
    NONE, TIME_WINDOW, CHECKOUT
  }

  public static enum PeerAssistedRecordingGroupType
  {
    AGENCY_WIDE, VEHICLE_BOUND
  }

  // Default initial time zone
  public String timeZone = "Europe/London";

  public String locale = DeviceProfileWGAuto;
  public boolean otherAllowCovertMode = true;

  public boolean cameraRatf = false;
  public DeviceProfileWGRatfRetentionPolicy cameraRatfRetentionPolicy =
      DeviceProfileWGRatfRetentionPolicy.NONE;
  public Integer cameraRatfRetentionPolicyTimeWindowDays = 0;

  public boolean cameraStopConfirmation = false;
  public boolean cameraAllowPriorityUpload = false;

  public boolean cameraLensDistortionCorrection = true;

  public boolean watermarkShowCompanyLogo = true;
  public boolean watermarkShowTimeStamp = true;
  public boolean watermarkShowDeviceId = true;

  public DeviceProfileWGCamera cameraFront = DeviceProfileWGCamera.createDefaultForFront();

  /**
   * primary, secondary and userPermissions may each be null; only createDefault fills all three.
   */
  public static class DeviceProfileWGCamera
  {
    public DeviceProfileWGStream primary;
    public DeviceProfileWGStream secondary;
    public DeviceProfileWGUserPermissions userPermissions;

    /**
     * Leaves userPermissions null; primary is 1080p HIGH at frame rate 30 and secondary is 480p
     * HIGH at frame rate 30.
     */
    public static DeviceProfileWGCamera createDefaultForFront()
    {
      DeviceProfileWGCamera cam = new DeviceProfileWGCamera();
      cam.primary = new DeviceProfileWGStream(DeviceProfileWGResolution.P1080,
          DeviceProfileWGQuality.HIGH, 30);
      cam.secondary = new DeviceProfileWGStream(DeviceProfileWGResolution.P480,
          DeviceProfileWGQuality.HIGH, 30);
      // No userPermissions field
      return cam;
    }

    /**
     * Leaves secondary null, setting only a 1080p HIGH primary at frame rate 30 with ON_OFF
     * permissions.
     */
    public static DeviceProfileWGCamera createDefaultForIP()
    {
      DeviceProfileWGCamera cam = new DeviceProfileWGCamera();
      cam.primary = new DeviceProfileWGStream(DeviceProfileWGResolution.P1080,
          DeviceProfileWGQuality.HIGH, 30);
      // No secondary field
      cam.userPermissions = DeviceProfileWGUserPermissions.ON_OFF;
      return cam;
    }

    /**
     * The same streams as createDefaultForFront plus ON_OFF permissions.
     */
    public static DeviceProfileWGCamera createDefault()
    {
      DeviceProfileWGCamera cam = new DeviceProfileWGCamera();
      cam.primary = new DeviceProfileWGStream(DeviceProfileWGResolution.P1080,
          DeviceProfileWGQuality.HIGH, 30);
      cam.secondary = new DeviceProfileWGStream(DeviceProfileWGResolution.P480,
          DeviceProfileWGQuality.HIGH, 30);
      cam.userPermissions = DeviceProfileWGUserPermissions.ON_OFF;
      return cam;
    }
  }

  public static class DeviceProfileWGStream
  {
    public DeviceProfileWGResolution resolution;
    public DeviceProfileWGQuality quality;
    public double frameRate;

    /**
     * Leaves resolution and quality null and frameRate at 0.0.
     */
    protected DeviceProfileWGStream()
    {
    }

    public DeviceProfileWGStream(DeviceProfileWGResolution res, DeviceProfileWGQuality quality,
        double frameRate)
    {
      this.resolution = res;
      this.quality = quality;
      this.frameRate = frameRate;
    }
  };

  public int recReminderAlerts = -1;
  /**
   * getDefault in the M500 and M500E profiles raises this to 60; a plain instance keeps 0.
   */
  public int preEventRecording = 0;

  public boolean groupMemberStart = true;

  /**
   * Starts as an empty array, not null.
   */
  public String[] selectedEventTags = {};

  /**
   * uploadServer, uploadServerPort and dnsServer have no initializer and stay null until assigned.
   */
  public String uploadServer;
  public Integer uploadServerPort;
  public String dnsServer;

  public boolean streamOutsideRecording = false;

  /**
   * Legacy boolean form of cameraRatfRetentionPolicy: the vehicle base class reads it on parse and
   * rewrites it as policy == TIME_WINDOW.
   */
  @Deprecated
  public boolean cameraRatfBuffer;
  /**
   * Legacy copy of cameraRatfRetentionPolicyTimeWindowDays, handled the same way; as a primitive
   * int it starts at 0.
   */
  @Deprecated
  public int cameraRatfBufferDays;
}
