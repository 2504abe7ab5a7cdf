package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A device profile named in a beacon group validation result: its id and name.
 */
public class BeaconDeviceProfileAdto {
  @Schema(description = "Device profile ID")
  public Long id;

  @Schema(description = "Device profile name")
  public String name;

  public BeaconDeviceProfileAdto(Long id, String name) {
    this.id = id;
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
