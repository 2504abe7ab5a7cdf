package com.albenex.pss.manager.model;

/** SKELETON */
public enum DownloadedToStoredFileMapping {
    IDENTICAL, MDAT;
}
