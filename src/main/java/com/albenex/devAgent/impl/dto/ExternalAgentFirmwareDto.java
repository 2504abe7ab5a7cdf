package com.albenex.devAgent.impl.dto;


/**
 * The firmware of a device, as an agent reports it.
 */
public class ExternalAgentFirmwareDto {
   public String svnUrlTail;
}
