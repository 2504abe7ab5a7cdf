/*
 * Variant of the M500 capabilities that takes every answer and the capability-set lookups from
 * M500DeviceCapabilities. It changes only two things: it reports the M500E family and answers
 * false to hasAutoUpgrade.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

public class M500EDeviceCapabilities extends M500DeviceCapabilities {
  public M500EDeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities, BooleanSupplier lockChecker) {
    super(agentCapabilities, deviceCapabilities, lockChecker);
  }

  @Override
  public DeviceProfileFamily getFamily() {
    return DeviceProfileFamily.M500E;
  }

  /**
   * This is separate from willSelfUpgrade, which this class still inherits as true.
   */
  @Override
  public boolean hasAutoUpgrade() {
    return false;
  }
}
