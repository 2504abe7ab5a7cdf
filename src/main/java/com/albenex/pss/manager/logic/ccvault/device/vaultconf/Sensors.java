/*
 * Groups the GPS speed, GPIO input list and accelerometer settings.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import java.util.List;

public class Sensors {

  public GpsSpeed gpsSpeed;
  public List<GPIOInput> inputs;
  public Accelerometer accelerometer;

}
