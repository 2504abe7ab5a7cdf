/*
 * Accumulates one device report's figures: two int counts (field trips and user stops) and
 * thirteen long durations covering time in field, recording, lost time by cause, battery states
 * and overlap. A new instance starts with every figure at zero. Callers fill it through the
 * setters or merge other instances into it with add, which sums field by field into the receiver.
 * Getters read back the current totals, so an instance can serve both as a single result and as a
 * running sum.
 */
package com.albenex.pss.manager.model.reports.devices;

public class DeviceReportAnalysis
{
    // Field trip count
    private int fieldTripCount;

    // Time in field
    private long timeInField;

    // Time recording
    private long timeRecording;

    // Lost: device idle
    private long timeLostDeviceIdle;

    // Lost: no battery
    private long timeLostNoBattery;

    // Lost: no video
    private long timeLostNoVideo;

    // Lost: other
    private long timeLostOther;

    // Time with low battery
    private long timeWithLowBattery;

    // Time in field with low battery
    private long timeInFieldWithLowBattery;

    // Time with a dead battery
    private long timeInDeadBattery;

    // Time lost because media full
    private long timeLostMediaFull;

    // User stops count
    private int userStops;

    // Overlapping times
    private long overlappingTimeInField;

    private long overlappingTimeRecording;

    private long overlappingTimeDeviceIdle;

    /**
     * Leaves every field at its Java default of zero, so a fresh instance is a neutral starting
     * point for add.
     */
    public DeviceReportAnalysis()
    {
    }

    /**
     * Adds each of the fifteen fields of other into the matching field of this and returns this,
     * so totals can be chained as a.add(b).add(c). The other instance is only read, and a null
     * other throws NullPointerException on the first field access. Passing this instance to itself
     * doubles every figure.
     */
    public DeviceReportAnalysis add(DeviceReportAnalysis other)
    {
        // Example: a receiver holding 2 field trips plus an other holding 3 leaves 5 here and
        // still 3 in other. The int counters wrap to negative on overflow rather than failing, and
        // the long sums do the same.
        fieldTripCount += other.fieldTripCount;
        timeInField += other.timeInField;
        timeRecording += other.timeRecording;
        timeLostDeviceIdle += other.timeLostDeviceIdle;
        timeLostNoBattery += other.timeLostNoBattery;
        timeLostNoVideo += other.timeLostNoVideo;
        timeLostMediaFull += other.timeLostMediaFull;
        timeLostOther += other.timeLostOther;
        timeWithLowBattery += other.timeWithLowBattery;
        timeInFieldWithLowBattery += other.timeInFieldWithLowBattery;
        timeInDeadBattery += other.timeInDeadBattery;
        userStops += other.userStops;
        overlappingTimeInField += other.overlappingTimeInField;
        overlappingTimeRecording += other.overlappingTimeRecording;
        overlappingTimeDeviceIdle += other.overlappingTimeDeviceIdle;
        return this;

    }

    public int getFieldTripCount()
    {
        return fieldTripCount;
    }

    /**
     * Like every setter here, overwrites the value with no range check, so negative figures are
     * stored and later summed as given.
     */
    public void setFieldTripCount(int fieldTripCount)
    {
        this.fieldTripCount = fieldTripCount;
    }

    public long getTimeInField()
    {
        return timeInField;
    }

    public void setTimeInField(long timeInField)
    {
        this.timeInField = timeInField;
    }

    public long getTimeRecording()
    {
        return timeRecording;
    }

    public void setTimeRecording(long timeRecording)
    {
        this.timeRecording = timeRecording;
    }

    public long getTimeLostDeviceIdle()
    {
        return timeLostDeviceIdle;
    }

    public void setTimeLostDeviceIdle(long timeLostDeviceIdle)
    {
        this.timeLostDeviceIdle = timeLostDeviceIdle;
    }

    public long getTimeLostNoBattery()
    {
        return timeLostNoBattery;
    }

    public void setTimeLostNoBattery(long timeLostNoBattery)
    {
        this.timeLostNoBattery = timeLostNoBattery;
    }

    public long getTimeLostNoVideo()
    {
        return timeLostNoVideo;
    }

    public void setTimeLostNoVideo(long timeLostNoVideo)
    {
        this.timeLostNoVideo = timeLostNoVideo;
    }

    public long getTimeLostOther()
    {
        return timeLostOther;
    }

    public void setTimeLostOther(long timeLostOther)
    {
        this.timeLostOther = timeLostOther;
    }

    public long getTimeWithLowBattery()
    {
        return timeWithLowBattery;
    }

    public void setTimeWithLowBattery(long timeWithLowBattery)
    {
        this.timeWithLowBattery = timeWithLowBattery;
    }

    public long getTimeInFieldWithLowBattery()
    {
        return timeInFieldWithLowBattery;
    }

    public void setTimeInFieldWithLowBattery(long timeInFieldWithLowBattery)
    {
        this.timeInFieldWithLowBattery = timeInFieldWithLowBattery;
    }

    public long getTimeInDeadBattery()
    {
        return timeInDeadBattery;
    }

    public void setTimeInDeadBattery(long timeInDeadBattery)
    {
        this.timeInDeadBattery = timeInDeadBattery;
    }

    public long getTimeLostMediaFull()
    {
        return timeLostMediaFull;
    }

    public void setTimeLostMediaFull(long timeLostMediaFull)
    {
        this.timeLostMediaFull = timeLostMediaFull;
    }

    public int getUserStops()
    {
        return userStops;
    }

    /**
     * userStops is an int like fieldTripCount; add sums it alongside the durations, so per-device
     * stop counts become a total.
     */
    public void setUserStops(int userStops)
    {
        this.userStops = userStops;
    }

    public long getOverlappingTimeInField()
    {
        return overlappingTimeInField;
    }

    public void setOverlappingTimeInField(long overlappingTimeInField)
    {
        this.overlappingTimeInField = overlappingTimeInField;
    }

    public long getOverlappingTimeRecording()
    {
        return overlappingTimeRecording;
    }

    public void setOverlappingTimeRecording(long overlappingTimeRecording)
    {
        this.overlappingTimeRecording = overlappingTimeRecording;
    }

    public long getOverlappingTimeDeviceIdle()
    {
        return overlappingTimeDeviceIdle;
    }

    /**
     * A value set here replaces the current total; any later add sums on top of it rather than
     * resetting it.
     */
    public void setOverlappingTimeDeviceIdle(long overlappingTimeDeviceIdle)
    {
        this.overlappingTimeDeviceIdle = overlappingTimeDeviceIdle;
    }
}
