package com.albenex.pss.manager.json;

/**
 * Both fields may be null when the value is not given.
 */
public class UsbDriverDevice {
  // General properties
  public String outgoingProxyIp;
  
  // Speciality properties
  public Integer agentProxyPort;
}
