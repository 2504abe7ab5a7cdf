package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.PssFileType;

/**
 * Which files are downloaded from a device, and whether footage is deleted from it instead (for
 * devices set up for streaming only). Footage is the media files of a device.
 */
public enum FileDownloadMode {
    /** Every file is downloaded. */
    ALL,
    /** Footage (media files and their side car files) is downloaded, nothing else. */
    ALL_FOOTAGE,
    /** Only files of prioritised and bookmarked recordings are downloaded. */
    BOOKMARKED,
    /** Nothing is downloaded. */
    NONE,
    /** Footage is deleted from the device without being downloaded; nothing is downloaded. */
    DELETE_FOOTAGE,
    /** Footage is deleted from the device without being downloaded; every other file is downloaded. */
    DELETE_FOOTAGE_DOWNLOAD_REST;

    /**
     * True if a file of the type should be downloaded; prioritisedAndBookmarked tells whether it
     * belongs to a prioritised, bookmarked recording.
     */
    public boolean shouldDownload(PssFileType type, boolean prioritisedAndBookmarked) {
        return switch (this) {
            case ALL -> true;
            case ALL_FOOTAGE -> type != null && (type.isMedia() || type.isSideCar());
            case BOOKMARKED -> prioritisedAndBookmarked;
            case NONE, DELETE_FOOTAGE -> false;
            case DELETE_FOOTAGE_DOWNLOAD_REST -> type == null || !type.isMedia();
        };
    }

    /** True if a file of the type should be deleted from the device rather than downloaded. */
    /** Whether media files (footage) are downloaded, for bookmarked or other footage. */
    public boolean shouldDownloadMedia(boolean bookmarked) {
        return switch (this) {
            case ALL, ALL_FOOTAGE -> true;
            case BOOKMARKED -> bookmarked;
            case NONE, DELETE_FOOTAGE, DELETE_FOOTAGE_DOWNLOAD_REST -> false;
        };
    }

    public boolean shouldDelete(PssFileType type) {
        return (this == DELETE_FOOTAGE || this == DELETE_FOOTAGE_DOWNLOAD_REST) && type != null && type.isMedia();
    }
}
