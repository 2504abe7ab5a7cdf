/*
 * Request body for starting an export job: the profile to use, a description, and options that
 * choose what content the export carries. The options use boxed types, so a client may leave any
 * of them null, which stays distinct from an explicit false or zero.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class CreateExportAdto {

  /**
   * Only the profile's ID matters on create, so the other profile fields need not be filled.
   */
  @Schema(
      description =
          "Export profile the export job should use. "
              + "Only profile ID is applicable for create request.")
  public ExportProfileAdto exportProfile;

  @Schema(
      description = "Description.",
      requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  public String description;

  @Schema(description = "Whether to include original footage in the export.")
  public Boolean includeFootage;

  @Schema(description = "Whether to include metadata in the export.")
  public Boolean includeMetadata;

  @Schema(description = "Whether to include a title page on the export.")
  public Boolean includeTitlePages;

  @Schema(description = "Whether to include export overlay on the export.")
  public Boolean includeOverlay;

  @Schema(description = "Whether to include watermark on the export.")
  public Boolean includeWatermark;

  /**
   * Both DVD options, this one and maxMediaSize, apply only to DVD exports according to their
   * schema text.
   */
  @Schema(description = "Whether the export is in NTSC format, applicable only to DVD exports.")
  public Boolean ntscDvd;

  @Schema(description = "Maximum size for media in the export, applicable only to DVD exports.")
  public Double maxMediaSize;

  @Schema(description = "Whether to include converted footage in the export.")
  public Boolean includeConvertedFootage;

  @Schema(description = "Owner of the export job for exports initiated via the API (not logged in user).")
  public UserNameAdto owner;

  /**
   * Null and an empty array both mean every clip is included; a non-empty array narrows the export
   * to those IDs.
   */
  @Schema(description = "IDs of incident clips to be included in the export. If omitted or empty, all clips are included.")
  public Long[] selectedClipIds;

  @Schema(description = "Whether the export job should be treated as high priority and started before other non priority exports.")
  public Boolean isHighPriority;

  @Schema(description = "Whether GPS metadata files should be included. Applicable to certain types of evidence export.")
  public Boolean includeGpsMetadata;
}
