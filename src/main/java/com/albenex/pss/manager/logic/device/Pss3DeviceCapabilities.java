/*
 * Capabilities for devices in the VT profile family, which report WiFi and get their profiles
 * auto-updated. All other answers come from BaseAgentDeviceCapabilities, which receives the agent
 * capability array and the lock checker.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.function.BooleanSupplier;

public class Pss3DeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities {
  public Pss3DeviceCapabilities(ExternalAgentCapability[] agentCapabilities) {
    // Gives the base class a null lock checker, so how lock state is read in that case is decided
    // there.
    this(agentCapabilities, null);
  }

  public Pss3DeviceCapabilities(ExternalAgentCapability[] agentCapabilities, BooleanSupplier lockChecker) {
    super(agentCapabilities, lockChecker);
  }

  @Override
  public boolean hasWifi() {
    return true;
  }

  @Override
  public DeviceProfileFamily getFamily() {
    return DeviceProfileFamily.VT;
  }

  @Override
  public boolean shouldAutoUpdateProfiles() {
    return true;
  }
}
