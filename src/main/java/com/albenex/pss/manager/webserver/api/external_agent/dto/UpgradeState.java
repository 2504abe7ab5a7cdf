/*
 * Enumerates the upgrade progress states a device reports, parses them leniently from JSON, and
 * classifies them for the upgrade logic. The Gson Adapter turns a reported name into a constant,
 * falling back to unknown. toString(int, Accessor) renders a localised label, with a percentage
 * when one is given. The predicates sort states into idle, interesting, restarting, terminal and
 * bad-image groups. getImageType combines the current state with a locally held image and the
 * running image id to choose which image type to send next, or throws when only a legacy downgrade
 * is possible.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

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

/**
 * Constant names must match device-reported strings exactly, since Adapter uses valueOf; renaming
 * a constant turns that report into unknown.
 */
public enum UpgradeState
{
    /**
     * Fallback that Adapter returns for any reported name with no matching constant.
     */
    unknown,

    initialising,
    awaiting_recovery_image,
    checking_recovery_image,
    bad_recovery_image,
    writing_recovery_image,
    booting_recovery_image,

    awaiting_filesystem_archive,
    checking_filesystem_archive,
    bad_filesystem_archive,
    writing_filesystem,

    awaiting_bootstrap_image,
    checking_bootstrap_image,
    bad_bootstrap_image,
    writing_bootstrap_image,
    booting_bootstrap_image,

    checking_legacy_image,
    bad_legacy_image,
    writing_legacy_image,
    booting_legacy_image,

    fetching_recovery_image_header,
    fetching_recovery_image,
    fetching_kernel_image,
    checking_kernel_image,
    bad_kernel_image,
    fetching_dt_binary,
    checking_dt_binary,
    bad_dt_binary,
    writing_kernel_image,

    awaiting_uimage,
    fetching_uimage_header,
    fetching_uimage,
    checking_uimage,
    writing_uimage,
    bad_uimage,

    fetching_predownload_info,
    checking_predownload_info,
    bad_predownload_info,
    fetching_predownload_subimages,
    checking_predownload_subimages,
    bad_predownload_subimages,
    writing_predownload_info,
    writing_predownload_subimages,

    fetching_filesystem_archive_header,
    fetching_filesystem_archive,

    fetching_bootstrap_image;

    /**
     * Gson deserializer that matches the JSON string to a constant name exactly and
     * case-sensitively, so a state missing from this enum becomes unknown instead of failing the
     * whole parse.
     */
    public static class Adapter implements JsonDeserializer<UpgradeState>
    {
        @Override
        public UpgradeState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException
        {
            try
            {
                return UpgradeState.valueOf(json.getAsString());
            }
            catch (IllegalArgumentException e)
            {
                // Only valueOf's IllegalArgumentException is mapped to unknown; any other
                // exception from getAsString is not caught here.
                return UpgradeState.unknown;
            }
        }
    }

    @Override
    public String toString()
    {
        // Underscores become spaces before StringUtil.capitalise is applied, so
        // writing_kernel_image is capitalised from "writing kernel image"; this text is also used
        // in the default label of toString(int, Accessor).
        return StringUtil.capitalise(this.name().replace('_', ' '));
    }

    /**
     * Every state gets its own UiBundle key except three header fetches that share one. The states
     * with no case are unknown, initialising, awaiting_recovery_image, awaiting_filesystem_archive
     * and awaiting_uimage, exactly those for which isInteresting reports false, and they fall to
     * the unlocalised default text.
     */
    public String toString(int percent, UiBundle.Accessor ui)
    {
        String str;

        switch (this)
        {
            case checking_recovery_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingRecoveryImage);
                break;

            case bad_recovery_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadRecoveryImage);
                break;

            case writing_recovery_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeWritingRecoveryImage);
                break;

            case booting_recovery_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBootingRecoveryImage);
                break;

            case checking_filesystem_archive:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingFilesystemArchive);
                break;

            case bad_filesystem_archive:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadFilesystemArchive);
                break;

            case writing_filesystem:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeWritingFilesystem);
                break;

            case awaiting_bootstrap_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeAwaitingBootstrapImage);
                break;

            case checking_bootstrap_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingBootstrapImage);
                break;

            case bad_bootstrap_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadBootstrapImage);
                break;

            case writing_bootstrap_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeWritingBootstrapImage);
                break;

            case booting_bootstrap_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBootingBootstrapImage);
                break;

            case checking_legacy_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingLegacyImage);
                break;

            case bad_legacy_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadLegacyImage);
                break;

            case writing_legacy_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeWritingLegacyImage);
                break;

            case booting_legacy_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBootingLegacyImage);
                break;

            // Recovery, uImage and filesystem header fetches render the same generic header text.
            case fetching_recovery_image_header:
            case fetching_uimage_header:
            case fetching_filesystem_archive_header:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingImageHeader);
                break;

            case fetching_recovery_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingRecoveryImage);
                break;

            case fetching_kernel_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingKernelImage);
                break;

            case checking_kernel_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingKernelImage);
                break;

            case bad_kernel_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadKernelImage);
                break;

            case fetching_dt_binary:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingDtBinary);
                break;

            case checking_dt_binary:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingDtBinary);
                break;

            case bad_dt_binary:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadDtBinary);
                break;

            case writing_kernel_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeWritingKernelImage);
                break;

            case fetching_uimage:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingUimage);
                break;

            case checking_uimage:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingUimage);
                break;

            case writing_uimage:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeWritingUimage);
                break;

            case bad_uimage:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadUimage);
                break;

            case fetching_predownload_info:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingPredownloadInfo);
                break;

            case checking_predownload_info:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingPredownloadInfo);
                break;

            case bad_predownload_info:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadPredownloadInfo);
                break;

            case fetching_predownload_subimages:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingPredownloadSubimages);
                break;

            case checking_predownload_subimages:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeCheckingPredownloadSubimages);
                break;

            case bad_predownload_subimages:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeBadPredownloadSubimages);
                break;

            case writing_predownload_info:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeWritingPredownloadInfo);
                break;

            case writing_predownload_subimages:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeWritingPredownloadSubimages);
                break;

            case fetching_filesystem_archive:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingFilesystemImage);
                break;

            case fetching_bootstrap_image:
                str = ui.getString(UiBundle.Key.DeviceStatusUpgradeFetchingBootstrapImage);
                break;

            // Reached only by the five uncased states; this text starts with ! and is not taken
            // from the bundle.
            default:
                str = "!Unexpected upgrade state " + this;
                break;
        }

        // A negative percent means no progress figure. For example, -1 returns the bare label,
        // while 0 and above wrap it with the percent format, so 40 formats the label and 40
        // through DeviceStatusUpgradePercent.
        if (percent >= 0)
        {
            return ui.formatString(UiBundle.Key.DeviceStatusUpgradePercent, str, percent);
        }

        return str;
    }

    /**
     * Only awaiting_recovery_image counts as idle here; compare isIdleInRecovery, whose three
     * awaiting states do not include it.
     */
    public boolean isIdleInNonRecovery()
    {
        switch (this)
        {
        case awaiting_recovery_image:
            return true;

        default:
            return false;
        }
    }

    /**
     * awaiting_bootstrap_image counts as idle here, yet isInteresting still reports it true,
     * unlike the other two awaiting states.
     */
    public boolean isIdleInRecovery()
    {
        switch (this)
        {
        case awaiting_filesystem_archive:
        case awaiting_bootstrap_image:
        case awaiting_uimage:
            return true;

        default:
            return false;
        }
    }

    /**
     * False for the start-up states and for the idle waiting states except
     * awaiting_bootstrap_image, which stays interesting; every fetching, checking, writing,
     * booting and bad state is true.
     */
    public boolean isInteresting()
    {
        switch (this)
        {
        case unknown:
        case initialising:
        case awaiting_recovery_image:
        case awaiting_filesystem_archive:
        case awaiting_uimage:
            return false;

        default:
            return true;
        }
    }

    /**
     * Chooses which image type in the local image file to offer for the current state. It uses
     * matchId against the running image id to tell a same-id reinstall from a move to a different
     * image, and returns null when no listed state applies or nothing suits.
     */
    public ImageType getImageType(AlbenexDeviceImageFile image, String runningImgId) throws DeviceUpgradeError.DeviceUpgradeException
    {
        // The following finds locally available images that may be upgraded.
        switch (this)
        {
        case awaiting_recovery_image:
        case bad_recovery_image:
        case bad_legacy_image:
            // Recovery waiting or failure states prefer a recovery image; an image without
            // recovery but with legacy throws DowngradeUnsupported, and one with neither returns
            // null.
            if (image.hasImage(ImageType.recovery))
            {
                return ImageType.recovery;
            }
            if (image.hasImage(ImageType.legacy))
            {
                // Downgrades to legacy images are not supported
                throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DowngradeUnsupported);
            }
            break;

        case awaiting_filesystem_archive:
        case bad_filesystem_archive:
            // Filesystem is sent only when the image id matches the running one, and a differing
            // id with a recovery image sends recovery first. Legacy is the last resort, so a
            // matching id with only recovery present falls through to legacy or null.
            if (image.hasImage(ImageType.filesystem) && image.matchId(runningImgId))
            {
                return ImageType.filesystem;
            }
            if (image.hasImage(ImageType.recovery) && !image.matchId(runningImgId))
            {
                return ImageType.recovery;
            }
            if (image.hasImage(ImageType.legacy))
            {
                return ImageType.legacy;
            }
            break;

        case awaiting_bootstrap_image:
        case bad_bootstrap_image:
            // Same order as the filesystem case, with bootstrap in place of filesystem.
            if (image.hasImage(ImageType.bootstrap) && image.matchId(runningImgId))
            {
                // Upgrading to the same image
                return ImageType.bootstrap;
            }
            if (image.hasImage(ImageType.recovery) && !image.matchId(runningImgId))
            {
                return ImageType.recovery;
            }
            if (image.hasImage(ImageType.legacy))
            {
                return ImageType.legacy;
            }
            break;

        default:
            break;
        }

        return null;
    }

    /**
     * Only the booting states count; booting_recovery_image is restarting but not terminal.
     */
    public boolean isRestarting()
    {
        switch (this)
        {
        // When the device reports that it is booting an image from disk (legacy/recovery/multi bootstrap),
        // the system will probably reboot.
        case booting_recovery_image:
        case booting_bootstrap_image:
        case booting_legacy_image:
            return true;

        default:
            return false;
        }
    }

    /**
     * Covers every state in isBadImage plus booting_bootstrap_image and booting_legacy_image.
     * bad_kernel_image, bad_dt_binary and the two bad_predownload states are in neither set, and
     * booting_recovery_image is not terminal.
     */
    public boolean isTerminal()
    {
        switch (this)
        {
        case bad_recovery_image:
        case bad_filesystem_archive:
        case bad_bootstrap_image:
        case booting_bootstrap_image:
        case bad_legacy_image:
        case booting_legacy_image:
        case bad_uimage:
            return true;

        default:
            return false;
        }
    }

    /**
     * Covers the recovery, filesystem, bootstrap, legacy and uImage failures only.
     */
    public boolean isBadImage()
    {
        switch (this)
        {
        case bad_recovery_image:
        case bad_filesystem_archive:
        case bad_bootstrap_image:
        case bad_legacy_image:
        case bad_uimage:
            return true;

        default:
            return false;
        }
    }
}
