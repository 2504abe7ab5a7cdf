/*
 * Builds a device's capabilities from the hardware and firmware reports sent by the external
 * agent. The constructor turns the hardware revision into an AuditDeviceType, which later supplies
 * the profile family. It also keeps the wireless, AV and BLE blocks from the firmware report, and
 * a null report leaves the related fields null. Each feature query reads one flag from one block
 * and answers false when that block is missing, so a device with no firmware report claims none of
 * these features.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssAvCapabilitiesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssBleCapabilitiesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssWirelessCapabilitiesAdto;

import java.util.Objects;
import java.util.function.BooleanSupplier;

public class Pss4DeviceCapabilities extends BaseAgentDeviceCapabilities implements DeviceCapabilities {
  /**
   * Set once in the constructor from the hardware revision; getFamily reads nothing else.
   */
  private final AuditDeviceType deviceType;
  private final PssWirelessCapabilitiesAdto wirelessCaps;
  private final PssAvCapabilitiesAdto avCaps;
  private final PssBleCapabilitiesAdto bleCaps;

  public Pss4DeviceCapabilities(PssHardwareAdto hardware, PssFirmwareAdto firmware, ExternalAgentCapability[] agentCapabilities) {
    this(hardware, firmware, agentCapabilities, null);
  }

  public Pss4DeviceCapabilities(PssHardwareAdto hardware, PssFirmwareAdto firmware, ExternalAgentCapability[] agentCapabilities, BooleanSupplier lockChecker) {
    super(agentCapabilities, lockChecker);
    // A missing hardware report still calls fromHwRev, with a null revision, so deviceType is
    // whatever that method returns for null.
    this.deviceType = AuditDeviceType.fromHwRev(hardware == null ? null : hardware.hardwareRevision, null);
    this.wirelessCaps = firmware == null ? null : firmware.wirelessCaps;
    this.avCaps = firmware == null ? null : firmware.avCaps;
    this.bleCaps = firmware == null ? null : firmware.bleCaps;
  }

  /**
   * Examples: with wifi true the answer is true whatever gsm is; with wifi null and gsm false, or
   * with no wireless block at all, it is false.
   */
  @Override
  public boolean hasWifi() {
    // Objects.equals is used because wifi may be null. Only when wifi is not reported does a
    // device with GSM count as having WiFi; an LTE-only report (wifi false) returns false.
    return wirelessCaps != null && (Objects.equals(wirelessCaps.wifi, true) || (wirelessCaps.wifi == null && wirelessCaps.gsm));
  }

  /**
   * LTE is read from the gsm flag, the same flag that hasWifi falls back on when wifi is
   * unreported.
   */
  @Override
  public boolean hasLte() {
    return wirelessCaps != null && wirelessCaps.gsm;
  }

  @Override
  public boolean canEsimProvision() {
    return wirelessCaps != null && wirelessCaps.eSimProvisioning;
  }

  @Override
  public boolean supportsTwoWayAudio() {
    return wirelessCaps != null && wirelessCaps.wss2WayAudio;
  }

  @Override
  public boolean supportsTwoWayAudioAcousticEchoCancellation() {
    return wirelessCaps != null && wirelessCaps.wss2WayAudioAEC;
  }

  @Override
  public boolean hasCaLegacyWifiDirect() {
    return wirelessCaps != null && wirelessCaps.caConnModeLegacyWifiDirect;
  }

  @Override
  public boolean hasWifiApMode() {
    return wirelessCaps != null && wirelessCaps.wifiApMode;
  }

  /**
   * The family depends only on the hardware revision and not on the firmware report.
   */
  @Override
  public DeviceProfileFamily getFamily() {
    return deviceType.getDeviceFamily();
  }

  @Override
  public boolean shouldAutoUpdateProfiles() {
    return true;
  }

  @Override
  public boolean supportBlePairing() {
    return wirelessCaps != null && wirelessCaps.ble;
  }

  @Override
  public boolean supportBluetoothPairing() {
    return wirelessCaps != null && wirelessCaps.bluetooth;
  }

  @Override
  public boolean supportDualRecordLowBitrate(){
    return avCaps != null && avCaps.dualRecordLowBitrate;
  }
  /**
   * Matching a field name is left to the AV block, and with no AV block every field counts as
   * unsupported.
   */
  @Override
  public boolean supportsBurninField(String fieldName){
    return avCaps != null && avCaps.supportsBurninField(fieldName);
  }

  /**
   * This is the only query that reads the BLE block; BLE pairing itself comes from the wireless
   * block's ble flag.
   */
  @Override
  public boolean supportsParv2() {
    return bleCaps != null && bleCaps.supportsParv2;
  }
}
