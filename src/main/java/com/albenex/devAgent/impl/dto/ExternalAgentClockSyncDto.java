package com.albenex.devAgent.impl.dto;


/**
 * The server's times for a clock measurement: when it received the request (t1) and when it answered (t2), in milliseconds.
 */
public class ExternalAgentClockSyncDto {
   public long t1;
   public long t2;
}
