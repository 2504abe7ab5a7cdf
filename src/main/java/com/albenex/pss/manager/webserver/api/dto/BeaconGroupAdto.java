/*
 * Maps a beacon group model to its API form, copying the id and name and attaching a beacon list
 * that the caller has already built.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.beacon.BeaconGroup;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class BeaconGroupAdto {

  @Schema(description = "Beacon group ID")
  public Long id;

  @Schema(description = "Beacon group name")
  public String name;

  @Schema(
      description =
          "Beacons belonging to this group. Null when the caller did not request beacon details.")
  public List<BeaconAdto> beacons;

  /**
   * The list reference is stored as passed, so passing null yields the null beacons that mean no
   * detail was requested; a null beaconGroup throws NullPointerException.
   */
  public static BeaconGroupAdto fromBeaconGroup(
      BeaconGroup beaconGroup, List<BeaconAdto> beaconAdtos) {
    BeaconGroupAdto beaconGroupAdto = new BeaconGroupAdto();
    beaconGroupAdto.id = beaconGroup.getId();
    beaconGroupAdto.name = beaconGroup.getName();
    beaconGroupAdto.beacons = beaconAdtos;
    return beaconGroupAdto;
  }
}
