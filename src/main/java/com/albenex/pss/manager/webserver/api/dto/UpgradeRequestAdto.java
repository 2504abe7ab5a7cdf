/*
 * Requests a dock firmware upgrade to a given image id or to the default image.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class UpgradeRequestAdto {

   @Schema(description = "Firmware ID for Dock to upgrade to")
   public long imageId;

   @Schema(description = "Use default firmware image.")
   public boolean useDefault;
}
