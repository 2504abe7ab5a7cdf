/*
 * Capabilities of a device behind a generic external agent. BLE pairing support comes from the
 * capabilities the agent reports, checked through the base class. Wi-Fi, LTE, family, default
 * download bandwidth and vehicle status are delegated to a DisconnectedDeviceCapabilities built
 * from the device type.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;

import java.util.function.BooleanSupplier;

public class GenericAgentDeviceCapabilities extends BaseAgentDeviceCapabilities {

  private final DisconnectedDeviceCapabilities defaultCaps;

  public GenericAgentDeviceCapabilities(
      AuditDeviceType deviceType, ExternalAgentCapability[] agentCapabilities) {
    // Passes a null lock checker to the base class.
    this(deviceType, agentCapabilities, null);
  }

  public GenericAgentDeviceCapabilities(
      AuditDeviceType deviceType,
      ExternalAgentCapability[] agentCapabilities,
      BooleanSupplier lockChecker) {
    super(agentCapabilities, lockChecker);
    this.defaultCaps = new DisconnectedDeviceCapabilities(deviceType);
  }

  @Override
  public boolean supportBlePairing() {
    // Decided only by the base class's isCapabilityAllowed for ble_pairing_db, not by the device
    // type.
    return isCapabilityAllowed(ExternalAgentCapability.ble_pairing_db);
  }

  @Override
  public boolean hasWifi() {
    return this.defaultCaps.hasWifi();
  }

  @Override
  public boolean hasLte() {
    return this.defaultCaps.hasLte();
  }

  @Override
  public DeviceProfileFamily getFamily() {
    return this.defaultCaps.getFamily();
  }

  @Override
  public long getDefaultMaxDownloadBandwidthBps() {
    return this.defaultCaps.getDefaultMaxDownloadBandwidthBps();
  }

  @Override
  public boolean isVehicle() {
    return this.defaultCaps.isVehicle();
  }
}
