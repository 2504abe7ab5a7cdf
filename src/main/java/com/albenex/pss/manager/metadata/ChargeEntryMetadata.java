/*
 * Flattens one charge-log row into replication metadata. The constructor copies every value from
 * the ChargeEntry and turns its device into DeviceMetadata through the shared MetadataBuilder. The
 * getters only return the copied fields.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.ChargeEntry;

import java.util.Date;

/**
 * One row of a device's charge log as replicated from a site to its centre: the device, by its
 * metadata, and the logged values. On import the device is resolved (or created) from the device
 * metadata and the row is merged into the centre's charge log.
 */
public class ChargeEntryMetadata {

    private DeviceMetadata device;
    /**
     * The kind of row as a free string, copied unchanged.
     */
    private String rowType;
    private Date logTimestamp;
    private Date dataTimestamp;
    private String systemState;
    private String powerState;
    private String chargerState;
    /**
     * Logged values are copied without conversion; their units and ranges are whatever ChargeEntry
     * uses.
     */
    private int battery;
    private double temperature;
    private long uptime;
    private long timeSinceFullyCharged;
    private long tripTime;
    private long timeRecording;
    private long timeSuspended;
    private String shutdownReason;
    private long timeShutdown;

    /**
     * Leaves references null and numbers at zero.
     */
    protected ChargeEntryMetadata() {
    }

    /**
     * Primitive and string values are fixed at construction; the Date fields refer to the entry's
     * own Date objects.
     */
    public ChargeEntryMetadata(ChargeEntry entry, MetadataBuilder metadataBuilder) {
        // A row without a device keeps a null device here instead of reaching MetadataBuilder.
        this.device = entry.getDevice() == null ? null : metadataBuilder.getDeviceMetadata(entry.getDevice());
        this.rowType = entry.getRowType();
        this.logTimestamp = entry.getLogTimestamp();
        this.dataTimestamp = entry.getDataTimestamp();
        this.systemState = entry.getSystemState();
        this.powerState = entry.getPowerState();
        this.chargerState = entry.getChargerState();
        this.battery = entry.getBattery();
        this.temperature = entry.getTemperature();
        this.uptime = entry.getUptime();
        this.timeSinceFullyCharged = entry.getTimeSinceFullyCharged();
        this.tripTime = entry.getTripTime();
        this.timeRecording = entry.getTimeRecording();
        this.timeSuspended = entry.getTimeSuspended();
        // The last value copied; shutdownReason above may be null, but timeShutdown cannot be.
        this.shutdownReason = entry.getShutdownReason();
        this.timeShutdown = entry.getTimeShutdown();
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    public String getRowType() {
        return rowType;
    }

    public Date getLogTimestamp() {
        return logTimestamp;
    }

    public Date getDataTimestamp() {
        return dataTimestamp;
    }

    public String getSystemState() {
        return systemState;
    }

    public String getPowerState() {
        return powerState;
    }

    public String getChargerState() {
        return chargerState;
    }

    public int getBattery() {
        return battery;
    }

    public double getTemperature() {
        return temperature;
    }

    public long getUptime() {
        return uptime;
    }

    public long getTimeSinceFullyCharged() {
        return timeSinceFullyCharged;
    }

    public long getTripTime() {
        return tripTime;
    }

    public long getTimeRecording() {
        return timeRecording;
    }

    public long getTimeSuspended() {
        return timeSuspended;
    }

    /** Null when the site had none; the importer then stores "-". */
    public String getShutdownReason() {
        return shutdownReason;
    }

    public long getTimeShutdown() {
        return timeShutdown;
    }
}
