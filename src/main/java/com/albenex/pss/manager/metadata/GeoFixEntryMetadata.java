package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;

import java.util.Date;

/**
 * One entry of a device's location log as replicated from a site to its centre: the device and
 * operator, by their metadata, the time, the fix and where it came from. Deleted entries are
 * replicated too, so the centre can delete its copy. Entries missing a device, time or fix are
 * skipped on import; a missing source is taken as a user entry.
 */
public class GeoFixEntryMetadata {

    private DeviceMetadata device;
    private DeviceOperatorMetadata operator;
    private Date timestamp;
    private GeoFix fix;
    private GeoFixEntry.GeoLocationSource source;
    private boolean deleted;

    protected GeoFixEntryMetadata() {
    }

    public GeoFixEntryMetadata(GeoFixEntry entry, MetadataBuilder metadataBuilder) {
        this.device = entry.getDevice() == null ? null : metadataBuilder.getDeviceMetadata(entry.getDevice());
        this.operator = entry.getOperator() == null ? null : metadataBuilder.getDeviceOperatorMetadata(entry.getOperator());
        this.timestamp = entry.getTimeStamp();
        this.fix = entry.getFix();
        this.source = entry.getSource();
        this.deleted = entry.isDeleted();
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    public DeviceOperatorMetadata getOperator() {
        return operator;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public GeoFix getFix() {
        return fix;
    }

    public GeoFixEntry.GeoLocationSource getSource() {
        return source;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
