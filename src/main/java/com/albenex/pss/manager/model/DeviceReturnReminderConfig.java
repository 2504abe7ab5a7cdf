/*
 * Holds the timing settings for device return reminders as a mutable value object: a flag that
 * turns the follow-up on, plus one hour/minute pair for the delay and one for the follow-up.
 * Instances come from the no-argument constructor, the full constructor, defaultConfig() or the
 * copying factory of(). equals and hashCode compare the same five public fields, so two configs
 * with equal settings are interchangeable as set members and map keys.
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.Objects;

public class DeviceReturnReminderConfig implements Serializable {
    private static final long serialVersionUID = -454918165416810051L;

    /**
     * Default follow-up offset of 20 hours 10 minutes, applied by defaultConfig().
     */
    public static final int DEFAULT_FOLLOWUP_HOURS = 20;
    public static final int DEFAULT_FOLLOWUP_MINUTES = 10;

    public static final int DEFAULT_DELAY_HOURS = 8;
    public static final int DEFAULT_DELAY_MINUTES = 10;

    public boolean followUpEnabled;
    public int delayHours;
    public int delayMinutes;
    public int followUpHours;
    public int followUpMinutes;

    public DeviceReturnReminderConfig() {}

    public DeviceReturnReminderConfig(boolean followUpEnabled, int delayHours, int delayMinutes, int followUpHours, int followUpMinutes) {
        this.followUpEnabled = followUpEnabled;
        this.delayHours = delayHours;
        this.delayMinutes = delayMinutes;
        this.followUpHours = followUpHours;
        this.followUpMinutes = followUpMinutes;
    }

    /**
     * The follow-up starts disabled, the delay is 8h10m and the follow-up is 20h10m, all taken
     * from the constants above.
     */
    public static DeviceReturnReminderConfig defaultConfig() {
        return new DeviceReturnReminderConfig(false, DEFAULT_DELAY_HOURS, DEFAULT_DELAY_MINUTES, DEFAULT_FOLLOWUP_HOURS, DEFAULT_FOLLOWUP_MINUTES);
    }

    /**
     * Always returns a new instance, so changing the result never touches the argument; a null
     * argument yields the defaults instead of failing.
     */
    public static DeviceReturnReminderConfig of(DeviceReturnReminderConfig other) {
        if (other == null) {
            return defaultConfig();
        } else {
            return new DeviceReturnReminderConfig(other.followUpEnabled, other.delayHours, other.delayMinutes, other.followUpHours, other.followUpMinutes);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // This uses getClass rather than instanceof, so a subclass instance never equals a plain
        // DeviceReturnReminderConfig, even when every field is identical.
        if (other == null || getClass() != other.getClass()) {
            return false;
        } else {
            final DeviceReturnReminderConfig castOther = (DeviceReturnReminderConfig) other;
            return this.followUpEnabled == castOther.followUpEnabled
                    && this.delayHours == castOther.delayHours
                    && this.delayMinutes == castOther.delayMinutes
                    && this.followUpHours == castOther.followUpHours
                    && this.followUpMinutes == castOther.followUpMinutes;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                followUpEnabled,
                delayHours,
                delayMinutes,
                followUpHours,
                followUpMinutes);
    }

}
