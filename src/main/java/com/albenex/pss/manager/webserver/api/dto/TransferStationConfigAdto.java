/*
 * Carries the primary upload host and port and the agency UUID; the only constructor sets all
 * three, and the port is a nullable Integer.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

public class TransferStationConfigAdto {

   @Schema(description = "Primary upload host name.")
   public String primaryUploadHost;

   @Schema(description = "Primary upload port number.")
   public Integer primaryUploadPort;

   @Schema(description = "Agency ID")
   public UUID agencyId;

   public TransferStationConfigAdto(String primaryUploadHost, Integer primaryUploadPort, UUID agencyId) {
      this.primaryUploadHost = primaryUploadHost;
      this.primaryUploadPort = primaryUploadPort;
      this.agencyId = agencyId;
   }

}
