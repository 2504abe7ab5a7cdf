package com.albenex.pss.manager.webserver.api.dto;

/**
 * The settings of a V700 body-worn device profile. The V700 has only the settings common to the
 * wearable cameras ({@link DeviceProfileWgBwcCommonProperties}).
 */
public class DeviceProfileV700ConfigAdto extends DeviceProfileWgBwcCommonProperties
{
  public DeviceProfileV700ConfigAdto()
  {
  }

  /** A new configuration with every common field at its default. */
  public static DeviceProfileV700ConfigAdto getDefault()
  {
    DeviceProfileV700ConfigAdto configuration = new DeviceProfileV700ConfigAdto();
    configuration.setDefaults();
    return configuration;
  }
}
