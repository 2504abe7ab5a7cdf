package com.albenex.pss.manager.model;

/**
 * How a downloaded file relates to the stored one: stored as downloaded, or only its media data
 * (mdat) kept in a rebuilt file.
 */
public enum DownloadedToStoredFileMapping {
    IDENTICAL,
    MDAT
}
