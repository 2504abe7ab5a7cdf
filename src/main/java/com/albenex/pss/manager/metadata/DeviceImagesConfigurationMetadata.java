/*
 * Holds the auto-upgrade flags, a dock controller upgrade window and the image list as one
 * JAXB-bound value. The public constructor sets every field, sorts the images and then has the
 * inherited recomputeHash compute the hash. The protected no-argument constructor leaves all of
 * that to the XML reader. The getters only read the private fields, which JAXB binds through their
 * annotations.
 */
package com.albenex.pss.manager.metadata;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Comparator;
import java.util.List;

/**
 * The firmware images and auto-upgrade settings replicated to sites. The images are sorted by id
 * so the hash is stable.
 */
@XmlRootElement
public class DeviceImagesConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    @XmlElement
    private boolean deviceAutoUpgrade;
    @XmlElement
    private boolean dcAutoUpgrade;
    @XmlElement
    private int dcAutoUpgradeWindowStartTime;
    @XmlElement
    private int dcAutoUpgradeWindowEndTime;
    @XmlElement
    private boolean ecAutoUpgrade;
    @XmlElement
    private boolean vehicleAutoUpgrade;
    /**
     * The images are written inside one wrapper element, with each entry named image.
     */
    @XmlElementWrapper
    @XmlElement(name = "image")
    private List<DeviceImageMetadata> images;

    protected DeviceImagesConfigurationMetadata() {
    }

    /** Sorts the caller's list in place. */
    public DeviceImagesConfigurationMetadata(boolean deviceAutoUpgrade, boolean dcAutoUpgrade, int dcAutoUpgradeWindowStartTime,
            int dcAutoUpgradeWindowEndTime, boolean ecAutoUpgrade, boolean vehicleAutoUpgrade, List<DeviceImageMetadata> images) {
        this.deviceAutoUpgrade = deviceAutoUpgrade;
        this.dcAutoUpgrade = dcAutoUpgrade;
        this.dcAutoUpgradeWindowStartTime = dcAutoUpgradeWindowStartTime;
        this.dcAutoUpgradeWindowEndTime = dcAutoUpgradeWindowEndTime;
        this.ecAutoUpgrade = ecAutoUpgrade;
        this.vehicleAutoUpgrade = vehicleAutoUpgrade;
        this.images = images;
        // The images list must not be null, or this throws NullPointerException. Null ids sort
        // first instead of throwing: ids "b", null, "a" end up as null, "a", "b".
        this.images.sort(Comparator.comparing(i -> i.imageId, Comparator.nullsFirst(Comparator.naturalOrder())));
        // This must run after the sort and the field assignments, since the hash is taken from the
        // values as they stand at this point.
        recomputeHash();
    }

    public boolean isDeviceAutoUpgrade() {
        return deviceAutoUpgrade;
    }

    public boolean isDcAutoUpgrade() {
        return dcAutoUpgrade;
    }

    public int getDcAutoUpgradeWindowStartTime() {
        return dcAutoUpgradeWindowStartTime;
    }

    public int getDcAutoUpgradeWindowEndTime() {
        return dcAutoUpgradeWindowEndTime;
    }

    public boolean isEcAutoUpgrade() {
        return ecAutoUpgrade;
    }

    public boolean isVehicleAutoUpgrade() {
        return vehicleAutoUpgrade;
    }

    public List<DeviceImageMetadata> getImages() {
        return images;
    }
}
