package com.albenex.pss.manager.model;

/** SKELETON */
public enum FileDownloadMode {
    ALL, ALL_FOOTAGE, BOOKMARKED, DELETE_FOOTAGE, DELETE_FOOTAGE_DOWNLOAD_REST, NONE;
}
