package com.albenex.pss.manager.logic.computeranalysis.aws;

/**
 * The transcoder's system presets the analysis transcodes to (H.264/AAC MP4), by output height.
 */
public enum AWSTranscoderProfile {
    GENERIC_320(320, "1351620000001-000061"),
    GENERIC_480(480, "1351620000001-000020"),
    GENERIC_720(720, "1351620000001-000010"),
    GENERIC_1080(1080, "1351620000001-000001");

    /** The largest preset. */
    public static final AWSTranscoderProfile MAX_PROFILE = GENERIC_1080;

    private final int height;
    private final String profileId;

    AWSTranscoderProfile(int height, String profileId) {
        this.height = height;
        this.profileId = profileId;
    }

    public int getHeight() {
        return height;
    }

    /** The transcoder preset id. */
    public String getProfileId() {
        return profileId;
    }

    /**
     * The smallest preset at least as high as the video (the largest for higher videos).
     * @throws IllegalArgumentException for a height that is not positive
     */
    public static AWSTranscoderProfile profileForHeight(int height) {
        if (height <= 0) {
            throw new IllegalArgumentException("Invalid video height " + height);
        }
        for (AWSTranscoderProfile p : values()) {
            if (height <= p.height) {
                return p;
            }
        }
        return MAX_PROFILE;
    }
}
