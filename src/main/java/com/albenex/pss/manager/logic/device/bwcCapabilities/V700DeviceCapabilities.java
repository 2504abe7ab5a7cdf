/*
 * Capabilities for the V700 profile family. All feature answers, the capability-set lookups and
 * the lock check on recording control come from BwcCommonDeviceCapabilities, and this class adds
 * only the family it reports.
 */
package com.albenex.pss.manager.logic.device.bwcCapabilities;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

public class V700DeviceCapabilities extends BwcCommonDeviceCapabilities {

  public V700DeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities, BooleanSupplier lockChecker) {
    super(agentCapabilities, deviceCapabilities, lockChecker);
  }

  @Override
  public DeviceProfileFamily getFamily() {
    return DeviceProfileFamily.V700;
  }
}
