/*
 * Describes what an M500-family device can do, as a mix of fixed answers and lookups in an enum
 * set of capabilities handed in at construction. The fixed answers say it fetches its own config,
 * self-upgrades, is a vehicle, has no WiFi, touch assign or service-required, supports state
 * capture and has zero default download bandwidth. Optional features such as ratf and recording
 * control go through hasCapability, which delegates to DeviceCapability.hasCapability on the
 * stored set.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

public class M500DeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities, DeviceCapability.Checker {
  /**
   * The reference is kept as passed, so every capability query reads this same set, and the
   * handling of a null or empty set is left to DeviceCapability.hasCapability.
   */
  private final EnumSet<DeviceCapability> deviceCapabilities;

  public M500DeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities, BooleanSupplier lockChecker) {
    super(agentCapabilities, lockChecker);
    this.deviceCapabilities = deviceCapabilities;
  }

  @Override
  public boolean willFetchConfig() {
    return true;
  }

  @Override
  public boolean willSelfUpgrade() {
    return true;
  }

  @Override
  public boolean hasWifi() {
    return false;
  }

  @Override
  public boolean supportRatf() {
    return hasCapability(DeviceCapability.ratf);
  }

  @Override
  public boolean supportStateCapture() {
    return true;
  }

  @Override
  public DeviceProfileFamily getFamily() {
    return DeviceProfileFamily.M500;
  }

  @Override
  public long getDefaultMaxDownloadBandwidthBps() {
    return 0;
  }

  @Override
  public boolean isVehicle() {
    return true;
  }

  @Override
  public boolean hasTouchAssign() {
    return false;
  }

  @Override
  public boolean hasServiceRequired() {
    return false;
  }

  /**
   * The lock state is checked first, so a locked device is refused remote recording control even
   * when its set contains rec_ctl.
   */
  @Override
  public boolean canRemoteControlRecording() {
    return !isDeviceLocked() && hasCapability(DeviceCapability.rec_ctl);
  }

  @Override
  public boolean hasCapability(DeviceCapability cap) {
    return DeviceCapability.hasCapability(deviceCapabilities, cap);
  }
}
