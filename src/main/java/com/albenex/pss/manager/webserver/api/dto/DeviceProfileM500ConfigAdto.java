/*
 * Adds one vehicle model's settings to the shared vehicle profile: overlay text toggles, five
 * fixed cameras, two more IP cameras, five microphone slots, login mode and LTE upload choice. It
 * also declares enums that the base vehicle class uses. It has no upgrade logic of its own, so the
 * inherited legacy-field handling applies unchanged.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceProfileM500ConfigAdto extends DeviceProfileBaseVehicleConfigAdto
{
  /**
   * The base vehicle class uses this type for aiShowPlateDetections, so renaming or moving it
   * affects every vehicle profile.
   */
  public enum DeviceProfileWGShowPlateDetections
  {
    ALWAYS, USER_SELECTION, NEVER
  }

  /**
   * This is a different type from the same-named enum in DeviceProfileM500EConfigAdto, which has
   * no BOTH; the two are not interchangeable.
   */
  public enum DeviceProfileWGLoginMode
  {
    GUI, RFID, BOTH
  }

  public enum DeviceProfileWGReviewPermission
  {
    NONE, CURRENT_SESSION, ANY
  }

  public enum DeviceProfileWGUploadOverLte
  {
    AUTOMATIC, DISABLED
  }

  // ai
  public DeviceProfileWGLoginMode loginMode = DeviceProfileWGLoginMode.GUI;

  // text
  public boolean textDiskUsage = true;
  public boolean textSirenStatus = true;
  public boolean textUsbUsage = true;
  public boolean textRadarSpeeds = true;
  public boolean textPatrolCarSpeed = true;
  public boolean textGpsCoords = true;
  public boolean textDateTime = true;
  public boolean textBrakesStatus = true;
  public boolean textOfficerName = true;
  public boolean textWirelessMicStatus = true;
  public boolean textCrashDetection = true;
  public boolean textVehicleId = true;
  public boolean textWirelessSignal = true;
  public boolean textWirelessTransferStatus = true;
  public boolean textEmergencyLightsStatus = true;
  public boolean textAux1Status = true;
  public boolean textAux2Status = true;
  public boolean textBodyWornCameraStatus = true;

  // other
  public boolean otherBlankScreenOnMovement = false;
  public boolean otherEnableUsbBluetoothAdapter = false;

  // camera
  public boolean cameraUseCriticalRulesForQuality;
  public boolean cameraAllowHighQuality;

  // auto export
  public int usbReexportOlderThan = 24; // default to 1 day in hours

  // dvr camera
  public DeviceProfileWGCamera cameraFrontWide = DeviceProfileWGCamera.createDefault();
  public DeviceProfileWGCamera cameraCabin = DeviceProfileWGCamera.createDefault();
  public DeviceProfileWGCamera cameraRear = DeviceProfileWGCamera.createDefault();
  public DeviceProfileWGCamera cameraLeft = DeviceProfileWGCamera.createDefault();
  public DeviceProfileWGCamera cameraRight = DeviceProfileWGCamera.createDefault();

  // camera
  public DeviceProfileWGCamera cameraIp3 = DeviceProfileWGCamera.createDefaultForIP();
  public DeviceProfileWGCamera cameraIp4 = DeviceProfileWGCamera.createDefaultForIP();

  // mic
  public DeviceProfileVehicleMic wired1Mic = new DeviceProfileVehicleMic("Wired 1 Mic");
  public DeviceProfileVehicleMic wired2Mic = new DeviceProfileVehicleMic("Wired 2 Mic");
  public DeviceProfileVehicleMic cabinCameraMic = new DeviceProfileVehicleMic("Cabin Camera Mic");

  public DeviceProfileVehicleMic wireless1Mic = new DeviceProfileVehicleMic("Wireless 1 Mic");
  public DeviceProfileVehicleMic wireless2Mic = new DeviceProfileVehicleMic("Wireless 2 Mic");

  public boolean autoOnWirelessMic = true;

  // auto start
  public boolean smartControlEnabled = false;

  // other
  public DeviceProfileWGUploadOverLte uploadOverLte = DeviceProfileWGUploadOverLte.AUTOMATIC;

  /**
   * Builds a profile with every field at its default except preEventRecording, which is raised
   * from the inherited 0 to 60.
   */
  public static DeviceProfileM500ConfigAdto getDefault()
  {
    DeviceProfileM500ConfigAdto configuration = new DeviceProfileM500ConfigAdto();
    configuration.preEventRecording = 60;
    return configuration;
  }
}
