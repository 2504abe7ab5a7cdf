package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON choosing how to resolve a device's download issue.
 */
public class DeviceIssueResolutionAdo {

    /** The ways a device's download issue can be resolved. */
    public enum Resolution {
        RETRY,
        IGNORE,
        DELETE,
        FACTORY_RESET,
        FORCE_OFFLOAD
    }

    public Resolution resolution;
}
