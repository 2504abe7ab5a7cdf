package com.albenex.pss.manager.config;

/**
 * A device profile as it goes into device configuration.
 */
public class DeviceProfileCdto {
    public String uuid;
    public Long globalVersion;
    /** True for a profile that is not stored (such as a default made on the fly). */
    public boolean isTransient;
}
