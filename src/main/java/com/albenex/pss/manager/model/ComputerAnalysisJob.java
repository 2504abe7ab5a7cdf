package com.albenex.pss.manager.model;

/** SKELETON */
public class ComputerAnalysisJob {
    public enum AnalysisState {
        ANALYSING, FAILED, QUEUED, READY, SUCCEEDED, TRANSCODING, UPLOADED, UPLOADING;
    }
}
