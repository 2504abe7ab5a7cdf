/*
 * Holds a device group's ID, name, optional bandwidth rule and default flag for the web API. The
 * fromDeviceGroup factory builds it from a model DeviceGroup. Equality and hashing ignore the
 * default flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceGroup;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class DeviceGroupAdto {
  @Schema(description = "Device group ID")
  public Long id;

  @Schema(description = "Device group name")
  public String name;

  @Schema(description = "Bandwidth rule associated with the device group")
  public BandwidthRuleAdto bandwidthRule;

  @Schema(description = "Whether this device group is the default device group")
  public boolean isDefault;

  public DeviceGroupAdto(Long id, String name, BandwidthRuleAdto vdsSiteBandwidthRule, boolean isDefault) {
    this.id = id;
    this.name = name;
    this.bandwidthRule = vdsSiteBandwidthRule;
    this.isDefault = isDefault;
  }

  @Override
  public int hashCode() {
    // isDefault is left out of the hash, as it is in equals, so this matches equals.
    return Objects.hash(id, name, bandwidthRule);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
        return true;
    }
    if (o instanceof DeviceGroupAdto that) {
      // This instance's id and name must be non-null, because they are dereferenced directly. The
      // other object's id and name may be null.
      return id.equals(that.id)
        && name.equals(that.name)
        && Objects.equals(bandwidthRule, that.bandwidthRule);
    }
    return false;
  }

  public static DeviceGroupAdto fromDeviceGroup(DeviceGroup deviceGroup, boolean isDefault) {
    // The rule is wrapped only when the group has one, with false passed as the second argument;
    // otherwise bandwidthRule stays null.
    BandwidthRuleAdto bandwidthRuleAdto = deviceGroup.getVdsSiteBandwidthRule() != null
      ? new BandwidthRuleAdto(deviceGroup.getVdsSiteBandwidthRule(), false)
      : null;

    return new DeviceGroupAdto(deviceGroup.getId(), deviceGroup.getName(), bandwidthRuleAdto, isDefault);
  }
}
