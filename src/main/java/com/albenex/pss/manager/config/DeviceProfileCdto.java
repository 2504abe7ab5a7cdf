package com.albenex.pss.manager.config;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;

/**
 * A device profile as it goes into device configuration.
 */
public class DeviceProfileCdto {
    public String uuid;
    public Long globalVersion;
    /** True for a profile that is not stored (such as a default made on the fly). */
    public boolean isTransient;

    /**
     * The configuration an unassigned device of the family runs with: no stored profile applies to
     * it, so it gets the family's default block.
     */
    public static DeviceProfileConfiguration configForUnassign(DeviceProfileFamily family) {
        return DeviceProfileConfiguration.getDefault(family);
    }
}
