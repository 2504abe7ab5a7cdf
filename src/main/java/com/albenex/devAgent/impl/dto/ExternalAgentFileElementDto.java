package com.albenex.devAgent.impl.dto;


/**
 * One element of a multi-element device file, as an agent reports it.
 */
public class ExternalAgentFileElementDto {
   public String deviceFile;
   public long size;
}
