package com.albenex.devAgent;

/**
 * What a device agent needs to know about a device it reports: id, type, hardware and firmware,
 * its custom status and configuration, and whether it skips authentication.
 */
public class DevAgentDeviceSetupConfig {
   public String did;
   public String deviceType;
   public String hardwareRevision;
   public String firmwareId;
   public String firmwareName;
   public boolean skipAuth;
   public DevAgentCustomStatusHandler customStatusHandler;
   public Class<? extends DevAgentDeviceCustomConfig> extraConfigClass;
}
