/*
 * Carries the outcome of checking whether a beacon group is already used by device profiles: a
 * flag plus the profiles that contain the group, both set once through the constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class BeaconDeviceProfileValidationResultAdto {
  @Schema(description = "True if beacon group is not included in any of existing profiles")
  public boolean isValid;

  @Schema(
      description =
          "Device profiles containing a beacon group, when the list is not empty validation status is set to false")
  public List<BeaconDeviceProfileAdto> deviceProfilesContainingBeaconGroup;

  /**
   * Stores both values as given, without checking that the flag agrees with whether the list is
   * empty.
   */
  public BeaconDeviceProfileValidationResultAdto(
      boolean isValid, List<BeaconDeviceProfileAdto> deviceProfilesContainingBeaconGroup) {
    this.isValid = isValid;
    this.deviceProfilesContainingBeaconGroup = deviceProfilesContainingBeaconGroup;
  }
}
