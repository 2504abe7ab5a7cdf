package com.albenex.devAgent;

import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;

/**
 * Adds a device's own status fields to the status its agent reports: it makes the status objects,
 * says whether a new status differs, and copies the changed fields into the report.
 */
public interface DevAgentCustomStatusHandler {
   ExternalAgentDeviceDto createDto();

   Object createCustomStatus();

   boolean haveFieldsChanged(Object existingCustomStatus, Object newCustomStatus);

   void copyStatusToDto(ExternalAgentDeviceDto targetDto, Object existingCustomStatus, Object newCustomStatus);
}
