package com.albenex.pss.manager.model;

/** SKELETON */
public class ExportRecordingVideoFile {
    public enum ExportRecordingFileState {
        EXPORTED, EXPORT_CANCELLED;
    }
}
