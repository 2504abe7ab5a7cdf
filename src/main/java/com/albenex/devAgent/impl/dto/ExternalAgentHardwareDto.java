package com.albenex.devAgent.impl.dto;


/**
 * The hardware of a device, as an agent reports it.
 */
public class ExternalAgentHardwareDto {
   public String hardwareRevision;
   /** The layout of the device's buttons and screen (a model name such as VB400). */
   public String uiLayout;
}
