package com.albenex.pss.manager.model.download;

/**
 * Whether a download pipe runs by itself or is driven by a controller.
 */
public enum PipeOperationMode {
    AUTONOMOUS,
    MANAGED
}
