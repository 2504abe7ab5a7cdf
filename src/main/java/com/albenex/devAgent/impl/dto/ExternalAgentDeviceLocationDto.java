package com.albenex.devAgent.impl.dto;


/**
 * Where a device is, as an agent reports it.
 */
public class ExternalAgentDeviceLocationDto {
   public boolean docked;
   public int dockingCount;
   public Long maxUploadSpeed_bps;
}
