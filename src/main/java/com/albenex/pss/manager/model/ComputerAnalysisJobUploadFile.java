package com.albenex.pss.manager.model;

/** SKELETON */
public class ComputerAnalysisJobUploadFile {
    public enum UploadState {
        FAILED, UPLOADED, UPLOADING;
    }
}
