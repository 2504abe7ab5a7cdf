/*
 * Capabilities for the SVX profile family. Every feature answer, including the enum-set lookups
 * and the lock check on recording control, comes unchanged from BwcCommonDeviceCapabilities, and
 * only the family is supplied here.
 */
package com.albenex.pss.manager.logic.device.bwcCapabilities;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

public class SvxDeviceCapabilities extends BwcCommonDeviceCapabilities {

  public SvxDeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities, BooleanSupplier lockChecker) {
    super(agentCapabilities, deviceCapabilities, lockChecker);
  }

  @Override
  public DeviceProfileFamily getFamily() {
    return DeviceProfileFamily.SVX;
  }

}
