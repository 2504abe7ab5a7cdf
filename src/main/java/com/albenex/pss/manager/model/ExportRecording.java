package com.albenex.pss.manager.model;

/** SKELETON */
public class ExportRecording {
    public enum ExportRecordingState {
        EXPORT_CANCELLED, EXPORT_COMPLETED;
    }
}
