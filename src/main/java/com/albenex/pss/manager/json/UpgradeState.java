package com.albenex.pss.manager.json;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import static com.albenex.pss.i18n.UiBundle.Key.*;
import static com.albenex.pss.manager.model.deviceImages.ImageType.*;

/**
 * Upgrade states reported by the device agent.
 * toString() gives the capitalised state name; toString(int, UiBundle.Accessor) gives the localised text.
 * 
 * These enumeration constants must match the upgrade states of the device agent.
 * Entries marked "jdd:" are used by jdd.
 */

public enum UpgradeState {
  unknown,
  
  initialising,                    // Default initial state when the agent starts.
  awaiting_recovery_image,         // jdd: Default initial state for non-recovery devices waiting for a new image e.g. after a configure and restart in normal mode.
  checking_recovery_image,         // jdd: Checking an image downloaded from the albenex server.
  bad_recovery_image,              // jdd: The checked image was bad.
  writing_recovery_image,          // jdd: The image is being written to the device.
  booting_recovery_image,          //      Booting a recovery image (lasts a few seconds).
  awaiting_filesystem_archive,     // jdd: Default initial state for recovery devices.
  checking_filesystem_archive,     // jdd: Checking an uploaded or downloaded filesystem image.
  bad_filesystem_archive,          // jdd: Filesystem archive checking failed.
  writing_filesystem,              // jdd: Archive was extracted to the device (may take quite a while).
  awaiting_bootstrap_image,        //   -: We have not yet received an uploaded bootstrap image.
  checking_bootstrap_image,        // jdd: Checking an uploaded or downloaded bootstrap image
  bad_bootstrap_image,             // jdd: Bootstrap image checking failed
  writing_bootstrap_image,         //   -: Writing a new bootstrap to eMMC
  booting_bootstrap_image,         //   -: Closing connection to the agent and executing the new bootstrap
  checking_legacy_image,           // jdd: Checking an uploaded or downloaded Ubuntu core image.
  bad_legacy_image,                // jdd: Ubuntu core image checking failed.
  writing_legacy_image,            // jdd: Ubuntu core image was written to emmc.
  booting_legacy_image,            // !!!: Old state to trigger a reboot.
 
  // Sub states of the above - these are only used in the jdd state machines.
  fetching_recovery_image_header,
  fetching_recovery_image,
  fetching_kernel_image,
  checking_kernel_image,
  bad_kernel_image,
  fetching_dt_binary,
  checking_dt_binary,
  bad_dt_binary,
  writing_kernel_image,
  fetching_filesystem_archive_header,
  fetching_filesystem_archive,
  fetching_bootstrap_image;
  
  @Override
  public String toString() {
    // Underscores become spaces before capitalising, so writing_filesystem gives the word sequence
    // "writing filesystem" with its first letter upper-cased.
    return StringUtil.capitalise(name().replace('_', ' '));
  }
  
  /**
   * A negative percent means no progress figure: only the base text is returned. Zero or more is
   * wrapped with the percent format, e.g. 40 gives the checking text plus 40.
   */
  public String toString(int percent, UiBundle.Accessor ui) {
    String baseResult;
    switch (this) {
      case checking_recovery_image:
        baseResult = ui.getString(DeviceStatusUpgradeCheckingRecoveryImage);
        break;
      case bad_recovery_image:
        baseResult = ui.getString(DeviceStatusUpgradeBadRecoveryImage);
        break;
      case writing_recovery_image:
        baseResult = ui.getString(DeviceStatusUpgradeWritingRecoveryImage);
        break;
      case booting_recovery_image:
        baseResult = ui.getString(DeviceStatusUpgradeBootingRecoveryImage);
        break;
      case checking_filesystem_archive:
        baseResult = ui.getString(DeviceStatusUpgradeCheckingFilesystemArchive);
        break;
      case bad_filesystem_archive:
        baseResult = ui.getString(DeviceStatusUpgradeBadFilesystemArchive);
        break;
      case writing_filesystem:
        baseResult = ui.getString(DeviceStatusUpgradeWritingFilesystem);
        break;
      case awaiting_bootstrap_image:
        baseResult = ui.getString(DeviceStatusUpgradeAwaitingBootstrapImage);
        break;
      case checking_bootstrap_image:
        baseResult = ui.getString(DeviceStatusUpgradeCheckingBootstrapImage);
        break;
      case bad_bootstrap_image:
        baseResult = ui.getString(DeviceStatusUpgradeBadBootstrapImage);
        break;
      case writing_bootstrap_image:
        baseResult = ui.getString(DeviceStatusUpgradeWritingBootstrapImage);
        break;
      case booting_bootstrap_image:
        baseResult = ui.getString(DeviceStatusUpgradeBootingBootstrapImage);
        break;
      case checking_legacy_image:
        baseResult = ui.getString(DeviceStatusUpgradeCheckingLegacyImage);
        break;
      case bad_legacy_image:
        baseResult = ui.getString(DeviceStatusUpgradeBadLegacyImage);
        break;
      case writing_legacy_image:
        baseResult = ui.getString(DeviceStatusUpgradeWritingLegacyImage);
        break;
      case booting_legacy_image:
        baseResult = ui.getString(DeviceStatusUpgradeBootingLegacyImage);
        break;

      // Both header fetches share one message, since the text does not say which image the header
      // belongs to.
      case fetching_recovery_image_header:
      case fetching_filesystem_archive_header:
        baseResult = ui.getString(DeviceStatusUpgradeFetchingImageHeader);
        break;
      case fetching_recovery_image:
        baseResult = ui.getString(DeviceStatusUpgradeFetchingRecoveryImage);
        break;
      case fetching_kernel_image:
        baseResult = ui.getString(DeviceStatusUpgradeFetchingKernelImage);
        break;
      case checking_kernel_image:
        baseResult = ui.getString(DeviceStatusUpgradeCheckingKernelImage);
        break;
      case bad_kernel_image:
        baseResult = ui.getString(DeviceStatusUpgradeBadKernelImage);
        break;
      case fetching_dt_binary:
        baseResult = ui.getString(DeviceStatusUpgradeFetchingDtBinary);
        break;
      case checking_dt_binary:
        baseResult = ui.getString(DeviceStatusUpgradeCheckingDtBinary);
        break;
      case bad_dt_binary:
        baseResult = ui.getString(DeviceStatusUpgradeBadDtBinary);
        break;
      case writing_kernel_image:
        baseResult = ui.getString(DeviceStatusUpgradeWritingKernelImage);
        break;
      case fetching_filesystem_archive:
        baseResult = ui.getString(DeviceStatusUpgradeFetchingFilesystemImage);
        break;
      case fetching_bootstrap_image:
        baseResult = ui.getString(DeviceStatusUpgradeFetchingBootstrapImage);
        break;
      // Reached by unknown, initialising, awaiting_recovery_image and awaiting_filesystem_archive,
      // which have no localised text; the leading "!" marks the text as untranslated.
      default:
        baseResult = "!Unexpected upgrade state " + this;
        break;
    }
    return percent >= 0 ? ui.formatString(DeviceStatusUpgradePercent, baseResult, percent) : baseResult;
  }
  
  public static class Adapter implements JsonDeserializer<UpgradeState> {
    @Override
    public UpgradeState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      try {
        // Any state name the agent sends that is not a constant here (including a case mismatch)
        // maps to unknown, so newer agent states do not fail the whole parse.
        return UpgradeState.valueOf(json.getAsString());
      } catch (IllegalArgumentException e) {
        return unknown;
      }
    }
  
  }
  
  /**
   * Should return true for models which may be upgrading to a non-recovery mode image after a recovery upgrade.
   * @return true if this upgrade state should be considered "idle".
   */
  public boolean isIdleInNonRecovery() {
    switch(this){
      case awaiting_recovery_image:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * Should return true going to or from a non-recovery mode to a recovery mode upgrade state.
   * @return true if this upgrade state should be considered "idle" in recovery mode.
   */
  public boolean isIdleInRecovery() {
    switch(this){
      case awaiting_bootstrap_image:
      case awaiting_filesystem_archive:
        return true;
      default:
        return false;
    }
  }
  
  public boolean isInteresting() {
    switch(this){
      // Idle states are not interesting - any others are.
      case awaiting_recovery_image:
      case awaiting_filesystem_archive:
      case unknown:
      case initialising:
        return false;
      default:
        return true;
    }
  }
  
  /**
   * Picks which image type from the file to send for this state, or null when the state needs no
   * image or the file has no suitable one.
   */
  public ImageType getImageType(AlbenexDeviceImageFile image, String runningImgId) throws DeviceUpgradeError.DeviceUpgradeException {
    switch(this){
      case bad_recovery_image:
      case bad_legacy_image:
      case awaiting_recovery_image:
        // A device waiting for or rejecting a recovery image cannot take a legacy image, so a file
        // holding only legacy is refused as a downgrade.
        if(image.hasImage(recovery))
          return recovery;
        else if(image.hasImage(legacy))
          throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DowngradeUnsupported);
        break;
      case bad_filesystem_archive:
      case awaiting_filesystem_archive:
        // The file's id is matched against the running image: same id sends the
        // filesystem/bootstrap part, a different id sends recovery first, and legacy is the last
        // fallback.
        if(image.hasImage(filesystem) && image.matchId(runningImgId))
          return filesystem;
        else if(image.hasImage(recovery) && !image.matchId(runningImgId))
          return recovery;
        else if(image.hasImage(legacy))
          return legacy;
        break;
      case awaiting_bootstrap_image:
      case bad_bootstrap_image:
        if(image.hasImage(bootstrap) && image.matchId(runningImgId))
          return bootstrap;
        else if(image.hasImage(recovery) && !image.matchId(runningImgId))
          return recovery;
        else if(image.hasImage(legacy))
          return legacy;
        break;
      default:
        break;
    }
    // Also returned when the case above found nothing matching and broke out.
    return null;
  }
  
  public boolean isRestarting() {
    switch(this){
      case booting_recovery_image:
      case booting_bootstrap_image:
      case booting_legacy_image:
        return true;
      default:
        return false;
    }
  }

  /**
   * Bad-image states and the bootstrap/legacy boots end the upgrade; booting_recovery_image is not
   * terminal because the device comes back in recovery to continue.
   */
  public boolean isTerminal() {
    switch(this){
      case bad_recovery_image:
      case bad_filesystem_archive:
      case bad_bootstrap_image:
      case booting_bootstrap_image:
      case bad_legacy_image:
      case booting_legacy_image:
        return true;
      default:
        return false;
    }
  }
  
  /**
   * A subset of isTerminal(): the states where checking rejected an image.
   */
  public boolean isBadImage() {
    switch(this){
      case bad_recovery_image:
      case bad_filesystem_archive:
      case bad_bootstrap_image:
      case bad_legacy_image:
        return true;
      default:
        return false;
    }
  }

}
