package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.DeviceImage;

import java.util.Date;

/**
 * One firmware image as the central server lists it to its sites: its identity and description,
 * without the image file (a site fetches the file from the centre when it needs it).
 */
public class DeviceImageMetadata {
    public String imageId;
    public String name;
    public DeviceImage.DeviceImageType imageType;
    public String imageVersion;
    public String[] hwRevisions;
    public String[] capabilities;
    public String[] requiredCapabilities;
    public boolean isDefault;
    public Date deletionTimeStamp;

    protected DeviceImageMetadata() {
    }

    public DeviceImageMetadata(DeviceImage image) {
        this.imageId = image.getImageId();
        this.name = image.getName();
        this.imageType = image.getImageType();
        this.imageVersion = image.getImageVersion();
        this.hwRevisions = image.getHwRevisions();
        this.capabilities = image.getCapabilities();
        this.requiredCapabilities = image.getRequiredCapabilities();
        this.isDefault = image.getIsDefault();
        this.deletionTimeStamp = image.getDeletionTimeStamp();
    }

    /** A new image entity (without file) holding these values. */
    public DeviceImage toDeviceImage() {
        DeviceImage image = new DeviceImage();
        image.setImageId(imageId);
        image.setName(name);
        image.setImageType(imageType);
        image.setImageVersion(imageVersion);
        image.setHwRevisions(hwRevisions);
        image.setCapabilities(capabilities);
        image.setRequiredCapabilities(requiredCapabilities);
        image.setIsDefault(isDefault);
        image.setDeletionTimeStamp(deletionTimeStamp);
        return image;
    }
}
