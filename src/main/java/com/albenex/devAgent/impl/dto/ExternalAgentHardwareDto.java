package com.albenex.devAgent.impl.dto;


/**
 * The hardware of a device, as an agent reports it.
 */
public class ExternalAgentHardwareDto {
   public String hardwareRevision;
}
