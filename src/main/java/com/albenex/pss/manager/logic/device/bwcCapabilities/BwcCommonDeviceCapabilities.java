/*
 * Abstract base extended by SvxDeviceCapabilities and V700DeviceCapabilities, which add only the
 * profile family. The fixed answers say the device fetches its own config, self-upgrades and has
 * both WiFi and LTE. They also say it has no touch assign or service-required and zero default
 * download bandwidth. The ratf, state capture and recording control answers are looked up in the
 * enum set given at construction, and recording control is also refused while isDeviceLocked()
 * reports true.
 */
package com.albenex.pss.manager.logic.device.bwcCapabilities;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.logic.device.BaseAgentDeviceCapabilities;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

public abstract class BwcCommonDeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities, DeviceCapability.Checker {

  private final EnumSet<DeviceCapability> deviceCapabilities;

  public BwcCommonDeviceCapabilities(ExternalAgentCapability[] agentCapabilities, EnumSet<DeviceCapability> deviceCapabilities, BooleanSupplier lockChecker) {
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
    return true;
  }

  @Override
  public boolean hasLte() {
    return true;
  }

  @Override
  public boolean supportRatf() {
    return hasCapability(DeviceCapability.ratf);
  }

  /**
   * Unlike M500DeviceCapabilities, which always answers true, this depends on stateCapture being
   * in the set.
   */
  @Override
  public boolean supportStateCapture() {
    return hasCapability(DeviceCapability.stateCapture);
  }

  @Override
  public long getDefaultMaxDownloadBandwidthBps() {
    return 0;
  }

  @Override
  public boolean hasTouchAssign() {
    return false;
  }

  @Override
  public boolean hasServiceRequired() {
    return false;
  }

  @Override
  public boolean canRemoteControlRecording() {
    return !isDeviceLocked() && hasCapability(DeviceCapability.rec_ctl);
  }

  @Override
  public boolean hasCapability(DeviceCapability cap) {
    return DeviceCapability.hasCapability(deviceCapabilities, cap);
  }
}
