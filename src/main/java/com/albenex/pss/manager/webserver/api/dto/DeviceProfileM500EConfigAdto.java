/*
 * Extends the shared vehicle profile with another model's settings: three cameras, five microphone
 * slots, three external outputs, a third aux auto-on channel and a smart control choice that
 * replaces an older boolean. Its one behavior is an extra upgrade step. It runs after the base
 * conversions and derives smartControlIntegrationOptions from the legacy smartControlEnabled when
 * the input carried only the latter.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Set;

public class DeviceProfileM500EConfigAdto extends DeviceProfileBaseVehicleConfigAdto
{
  /**
   * Narrower than the M500 enum of the same simple name, since it has no BOTH value.
   */
  public enum DeviceProfileWGLoginMode
  {
    GUI, RFID
  }

  public enum DeviceProfileExternalOutput
  {
    DISABLED, EVENT, SYSTEM_READY
  }

  // ai
  public DeviceProfileWGLoginMode loginMode = DeviceProfileWGLoginMode.GUI;

  // other
  public DeviceProfileExternalOutput externalOutput1 = DeviceProfileExternalOutput.DISABLED;
  public DeviceProfileExternalOutput externalOutput2 = DeviceProfileExternalOutput.DISABLED;
  public DeviceProfileExternalOutput externalOutput3 = DeviceProfileExternalOutput.DISABLED;

  public int eventsRewriteTime = 24;

  // mic
  public DeviceProfileVehicleMic wired1Mic = new DeviceProfileVehicleMic("Wired 1 Mic");
  public DeviceProfileVehicleMic wired2Mic = new DeviceProfileVehicleMic("Wired 2 Mic");
  public DeviceProfileVehicleMic camera1Mic = new DeviceProfileVehicleMic("Camera 1 Mic");
  public DeviceProfileVehicleMic camera2Mic = new DeviceProfileVehicleMic("Camera 2 Mic");
  public DeviceProfileVehicleMic camera3Mic = new DeviceProfileVehicleMic("Camera 3 Mic");

  // camera
  public DeviceProfileWGCamera camera1 = DeviceProfileWGCamera.createDefault();
  public DeviceProfileWGCamera camera2 = DeviceProfileWGCamera.createDefault();
  public DeviceProfileWGCamera camera3 = DeviceProfileWGCamera.createDefault();

  // aux3
  public boolean autoOnAux3 = false;
  /**
   * Aux3 has no legacy UseDelay flag, so the inherited upgrade and legacy population never touch
   * this delay.
   */
  public int autoOnAux3Delay = 0;
  public boolean autoOnAux3AutoStop = false;

  // smartcontol V.1
  @Deprecated // Replaced by smartControlIntegrationOptions
  public boolean smartControlEnabled = true;

  public static enum SmartControlIntegrationOptions
  {
    MOBILE, MDC, DISABLED;
  }

  public SmartControlIntegrationOptions smartControlIntegrationOptions =
      SmartControlIntegrationOptions.DISABLED;


  public static DeviceProfileM500EConfigAdto getDefault()
  {
    DeviceProfileM500EConfigAdto configuration = new DeviceProfileM500EConfigAdto();
    configuration.preEventRecording = 60;
    return configuration;
  }

  @Override
  protected void upgradeFields(Set<String> deserializedFields)
  {
    super.upgradeFields(deserializedFields);

    // A true flag maps to MOBILE and false to DISABLED; MDC can only come from the newer field.
    // With neither field in the input, the option stays DISABLED even though smartControlEnabled
    // defaults to true.
    if (deserializedFields.contains("smartControlEnabled")
        && !deserializedFields.contains("smartControlIntegrationOptions"))
    {
      smartControlIntegrationOptions = smartControlEnabled
          ? SmartControlIntegrationOptions.MOBILE
          : SmartControlIntegrationOptions.DISABLED;
    }
  }
}
