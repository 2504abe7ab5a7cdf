package com.albenex.devAgent.impl.dto;


/**
 * The firmware upgrade progress of a device, as an agent reports it: the state, a percentage and the running image.
 */
public class ExternalAgentUpgradeStatusDto {
   /** The upgrade states; the names are the wire values. */
   public enum UpgradeState {
      awaiting_recovery_image,
      fetching_filesystem_archive,
      checking_filesystem_archive,
      writing_filesystem,
      booting_bootstrap_image
   }

   public UpgradeState state;
   public int percent;
   public String runningImgId;
}
