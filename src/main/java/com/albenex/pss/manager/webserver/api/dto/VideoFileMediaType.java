package com.albenex.pss.manager.webserver.api.dto;

/**
 * The kind of media a video file holds.
 */
public enum VideoFileMediaType {
    VIDEO("Video", true),
    AUDIO("Audio", true),
    IMAGE("Image", false);

    private final String displayName;
    private final boolean downloadInPlayer;

    VideoFileMediaType(String displayName, boolean downloadInPlayer) {
        this.displayName = displayName;
        this.downloadInPlayer = downloadInPlayer;
    }

    /** The media type as reports write it. */
    public String toMediaTypeString() {
        return displayName;
    }

    /**
     * Whether the player offers the file for download: for the media it plays (video and audio),
     * not for images, which are shown rather than played (the callers allow the player download
     * only where the file can be played).
     */
    public boolean allowDownloadInPlayer() {
        return downloadInPlayer;
    }
}
