package com.albenex.pss.manager.logic.licence;

public enum PssDeviceLicenceGroup {

    VIDEOBADGE(true),
    VIDEOTAG(true),
    BODYWORN(true),
    IVR(false),
    M500(true),
    V700(true),
    UNKNOWN(false);

    private boolean recorderDevice;

    private PssDeviceLicenceGroup(boolean recorderDevice) {
        this.recorderDevice = recorderDevice;
    }

    /**
     * Indicates whether this licence group even exists. Or in other words, could we generate
     * and use grants for <code>this</code> group?
     */
    public boolean canGrant() {
        // Only UNKNOWN is excluded, so IVR can be granted despite not being a recorder group.
        return this != UNKNOWN;
    }

    /**
     * Indicates whether this licence group belongs to recorder devices.
     */
    public boolean isRecorderLicenceGroup() {
        return this.recorderDevice;
    }

    /**
     * Device licence groups that are granted at the recorder level and inherited by devices.
     */
    public boolean inheritFromCvm() {
        // Returns the same flag as isRecorderLicenceGroup, so every recorder group is inherited
        // from the CVM and non-recorder groups are not.
        return this.recorderDevice;
    }
};
