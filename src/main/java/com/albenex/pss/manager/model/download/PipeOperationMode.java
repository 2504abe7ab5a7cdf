package com.albenex.pss.manager.model.download;

/** SKELETON */
public enum PipeOperationMode {
    AUTONOMOUS, MANAGED;
}
