/*
 * Summarises what a beacon import would do: counts of valid beacons, distinct groups and skipped
 * rows, plus the row error messages, all filled by one constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class BeaconImportPreviewAdto {

  @Schema(description = "Number of beacons that will be created on a confirmed import")
  public int validBeaconCount;

  @Schema(description = "Number of distinct beacon groups present in valid rows (new groups will be created)")
  public int distinctGroupCount;

  @Schema(description = "Number of rows that will be skipped due to validation errors")
  public int skippedCount;

  @Schema(description = "List of error messages for rows that failed validation")
  public List<String> errors;

  /**
   * The three int parameters share a type, so a swapped argument order still compiles and silently
   * mislabels the counts; the errors list is kept by reference.
   */
  public BeaconImportPreviewAdto(
      int validBeaconCount, int distinctGroupCount, int skippedCount, List<String> errors) {
    this.validBeaconCount = validBeaconCount;
    this.distinctGroupCount = distinctGroupCount;
    this.skippedCount = skippedCount;
    this.errors = errors;
  }
}
