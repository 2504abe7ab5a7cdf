package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

/**
 * Power management of the in-car system. The ignition shutdown times are in minutes, the at-base
 * recording stop in seconds; the battery shutdown voltage is in volts, or in millivolts when 1000
 * or above (null when not set).
 */
public class PowerManagement {

  public int stopRecordingAtBase;
  public int systemIdleIgnitionShutdown;
  public int systemForceIgnitionShutdown;
  public Double systemBatteryVoltageShutdown;

}
