/*
 * Reports the result of a beacon import or its dry run: the valid beacon count, the groups built,
 * how many groups are new versus overwritten, and the failed rows with their data and errors.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class BeaconImportResultAdto {

  @Schema(description = "Whether this was a dry run (no data was written to the database)")
  public boolean dryRun;

  @Schema(description = "Number of beacons that passed validation (across all groups)")
  public int validBeaconCount;

  /**
   * Each group's beacons list may be null, depending on how the caller built that BeaconGroupAdto.
   */
  @Schema(description = "Beacon groups that were (or would be) created / updated")
  public List<BeaconGroupAdto> groups;

  @Schema(description = "Number of groups that will be newly created")
  public int createdGroupCount;

  @Schema(description = "Number of existing groups that will be overwritten")
  public int overwrittenGroupCount;

  @Schema(
      description =
          "CSV rows that failed validation, containing all row data and all errors per row")
  public List<InvalidBeaconRowAdto> invalidRows;

  /**
   * Arguments are assigned in order; createdGroupCount and overwrittenGroupCount are adjacent
   * ints, so swapping them compiles unnoticed, and both lists are stored by reference.
   */
  public BeaconImportResultAdto(
      boolean dryRun,
      int validBeaconCount,
      List<BeaconGroupAdto> groups,
      int createdGroupCount,
      int overwrittenGroupCount,
      List<InvalidBeaconRowAdto> invalidRows) {
    this.dryRun = dryRun;
    this.validBeaconCount = validBeaconCount;
    this.groups = groups;
    this.createdGroupCount = createdGroupCount;
    this.overwrittenGroupCount = overwrittenGroupCount;
    this.invalidRows = invalidRows;
  }
}
