package com.albenex.devAgent.impl.dto;

import java.util.List;

/**
 * A device agent's status report: its device statuses and command responses, with sequence
 * numbers that chain each report to the previous one.
 */
public class ExternalAgentStatusDto {
   public String agentId;
   public Integer sequenceNumber;
   public Integer lastSequenceNumber;
   public List<ExternalAgentDeviceDto> deviceStatuses;
   public List<ExternalAgentCommandResponseDto> commandResponses;
}
