package com.albenex.pss.manager.model;

/**
 * Which files are downloaded from a device, and whether footage is deleted from it instead.
 */
public enum FileDownloadMode {
    ALL,
    ALL_FOOTAGE,
    BOOKMARKED,
    NONE,
    DELETE_FOOTAGE,
    DELETE_FOOTAGE_DOWNLOAD_REST
}
