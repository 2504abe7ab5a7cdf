package com.albenex.pss.manager.config;

/**
 * The time zone to give a device, and where it comes from.
 */
public class TimeZoneCdto {

    /**
     * Where a device's time zone comes from. The ordinal is stored in device configuration
     * metadata, so constants must only be added at the end.
     */
    public enum TimeZoneSource {
        /** The system's time zone. */
        SYSTEM,
        /** The time zone set in the device profile. */
        DEVICE_PROFILE,
        /** The device has no stored device profile. */
        UNASSIGNED
    }

    /** The zone id, such as "Europe/London". */
    public String name;
    public TimeZoneSource source;

    /** True if the zone is set explicitly (by the device profile) and so must be stored on the device. */
    public boolean shouldStoreTimezoneInDevice() {
        return source == TimeZoneSource.DEVICE_PROFILE && name != null;
    }
}
