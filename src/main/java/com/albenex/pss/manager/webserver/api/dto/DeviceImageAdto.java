package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceImage;

import java.util.Objects;

/**
 * Web API JSON for a firmware image: what it is for, its version and hardware requirements, and
 * the flags the client shows when offering it. When creating an image, fileId names the uploaded
 * file.
 */
public class DeviceImageAdto {

    public Long id;
    /** Id of the uploaded attachment holding the image (creation only). */
    public long fileId;
    public String name;
    public DeviceImage.DeviceImageType imageType;
    public String imageId;
    public String imageVersion;
    public String displayImageVersion;
    public String[] hwRevisions;
    public String[] capabilities;
    public String[] requiredCapabilities;
    public boolean isDefault;
    public boolean canEditDefault;
    public boolean showUpgradeWarning;
    public boolean showDowngradeWarning;
    /** True when this is the image devices are upgraded to automatically. */
    public boolean isAutoUpgradeImage;

    public DeviceImageAdto() {
    }

    public DeviceImageAdto(DeviceImage image) {
        this.id = image.getId();
        this.name = image.getName();
        this.imageType = image.getImageType();
        this.imageId = image.getImageId();
        this.imageVersion = image.getImageVersion();
        this.displayImageVersion = image.getDisplayImageVersion();
        this.hwRevisions = image.getHwRevisions();
        this.capabilities = image.getCapabilities();
        this.requiredCapabilities = image.getRequiredCapabilities();
        this.isDefault = image.getIsDefault();
    }

    /** The image, flagged when it is the auto-upgrade image (which may be null). */
    public static DeviceImageAdto fromImageCheckingAutoUpgrade(DeviceImage image, DeviceImage autoUpgradeImage) {
        DeviceImageAdto adto = new DeviceImageAdto(image);
        adto.isAutoUpgradeImage = autoUpgradeImage != null && Objects.equals(image.getImageId(), autoUpgradeImage.getImageId());
        return adto;
    }
}
