package com.albenex.pss.manager.model.reports.devices;

import java.io.Serializable;
import java.util.Date;

/**
 * A stretch of time in which a device stayed in one state. It is opened with a start time and
 * completed with its end time; the report parser may later move the start up to the report start.
 */
public class DevicePeriod implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum DeviceState {
        AT_BASE, BATTERY_LOW, NOT_STARTED, PRERECORDING, RECORDING, SYSTEM_FAILURE, SYSTEM_SHUTDOWN_LOW_BATTERY, SYSTEM_STOPPED_BATTERY_LOW, SYSTEM_STOPPED_MEDIA_FULL, SYSTEM_STOPPED_NO_VIDEO, SYSTEM_STOPPED_OK, SYSTEM_STOPPED_OTHER, SYSTEM_STOPPED_USER_SHUTDOWN, UNKNOWN, USER_PLAYBACK, USER_SHUTDOWN, USER_STARTUP, USER_STOPPED;

        /** The states a flat battery put the device in. */
        public boolean isBatteryFail() {
            return this == SYSTEM_STOPPED_BATTERY_LOW || this == SYSTEM_SHUTDOWN_LOW_BATTERY;
        }

        /** The states in which the device is switched off. */
        public boolean isShutdown() {
            return this == USER_SHUTDOWN || this == SYSTEM_SHUTDOWN_LOW_BATTERY || this == SYSTEM_STOPPED_USER_SHUTDOWN;
        }

        public boolean isRecording() {
            return this == RECORDING || this == PRERECORDING;
        }
    }

    private Date startTime;
    private Date endTime;
    private final DeviceState state;
    private final String deviceId;
    private final String deviceSerial;
    private final String deviceName;

    public DevicePeriod(Date startTime, DeviceState state, String deviceId, String deviceSerial, String deviceName) {
        this(startTime, null, state, deviceId, deviceSerial, deviceName);
    }

    public DevicePeriod(Date startTime, Date endTime, DeviceState state, String deviceId, String deviceSerial, String deviceName) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.state = state;
        this.deviceId = deviceId;
        this.deviceSerial = deviceSerial;
        this.deviceName = deviceName;
    }

    /** Ends the period at the time given. */
    public void complete(Date endTime) {
        this.endTime = endTime;
    }

    public boolean isComplete() {
        return endTime != null;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public long getStartTimeMs() {
        return startTime.getTime();
    }

    public Date getEndTime() {
        return endTime;
    }

    /** The length in milliseconds, 0 while the period is open. */
    public long getDuration() {
        return endTime == null ? 0 : Math.max(0, endTime.getTime() - startTime.getTime());
    }

    /** The milliseconds of this period that fall between from and to. */
    public long getDurationWithin(Date from, Date to) {
        if (endTime == null)
            return 0;
        return Math.max(0, Math.min(endTime.getTime(), to.getTime()) - Math.max(startTime.getTime(), from.getTime()));
    }

    public DeviceState getState() {
        return state;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
