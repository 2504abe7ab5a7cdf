/*
 * Records one timed position of a device as an entity. The fix is embedded in the same table's
 * columns, and the device and operator are joined lazily. Entries are built either directly or
 * from a recording. Lists of entries are compared by time and fix with listMatches, and an entry
 * is refreshed in place with updateFromEntry, which also clears the deleted flag.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One recorded position of a device at a time: the fix, the operator at the time, and where the
 * position came from. Entries are soft-deleted.
 */
@Entity
@Table(name = "geo_location_entry", indexes = @Index(name = "geo_location_entry_device_time_idx",
        columnList = "device_id,time_stamp"))
public class GeoFixEntry extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Where a position came from. Stored by ordinal; USER (0) is what older entries have.
     */
    public enum GeoLocationSource {
        USER,
        EMBEDDED,
        IMPORT,
        MOBILE
    }

    /**
     * Tells whether a user, an embedded source, an import or a mobile client supplied the
     * position.
     */
    private GeoLocationSource source;
    private Device device;
    private PssUserOrGroup operator;
    private Date timeStamp;
    private GeoFix fix;
    /**
     * This is a soft-delete flag: rows are kept and marked rather than removed.
     */
    private boolean deleted;

    protected GeoFixEntry() {
    }

    public GeoFixEntry(GeoLocationSource source, Device device, PssUserOrGroup operator, Date timeStamp, GeoFix fix) {
        this(source, device, operator, timeStamp, fix, false);
    }

    public GeoFixEntry(GeoLocationSource source, Device device, PssUserOrGroup operator, Date timeStamp, GeoFix fix,
            boolean deleted) {
        this.source = source;
        this.device = device;
        this.operator = operator;
        this.timeStamp = timeStamp;
        this.fix = fix;
        this.deleted = deleted;
    }

    /**
     * The position of a recording: for its device and operator, at its start time.
     */
    public GeoFixEntry(GeoLocationSource source, VideoFile videoFile, GeoFix fix) {
        // The videoFile must not be null. The entry takes its device, operator and start time, so
        // a recording's position is pinned to the moment it began.
        this(source, videoFile.getDevice(), videoFile.getOperator(), videoFile.getStartTimeStamp(), fix, false);
    }

    /**
     * True when both lists hold the same positions at the same times, in the same order.
     */
    public static boolean listMatches(List<GeoFixEntry> a, List<GeoFixEntry> b) {
        // Lists of different sizes never match. Equal sizes go on to an element-by-element check
        // in order.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            GeoFixEntry x = a.get(i);
            GeoFixEntry y = b.get(i);
            // Times are compared as milliseconds rather than with Date.equals. This lets a
            // java.util.Date and a java.sql.Timestamp for the same instant match. Two null
            // timestamps match each other, but a null never matches a set time. Operator, source,
            // device and the deleted flag are ignored.
            if (!Objects.equals(x.timeStamp == null ? null : x.timeStamp.getTime(), y.timeStamp == null ? null : y.timeStamp.getTime())
                    || !Objects.equals(x.fix, y.fix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes the position, operator and source of another entry for the same time, and undeletes.
     */
    public void updateFromEntry(GeoFixEntry other) {
        // Device and timestamp are kept, so the entry stays at the same device and time. The other
        // entry's GeoFix instance is shared, not copied.
        this.fix = other.fix;
        this.operator = other.operator;
        this.source = other.source;
        // Setting this to false brings a soft-deleted entry back when a new position arrives for
        // its time.
        this.deleted = false;
    }

    @Column(nullable = false)
    public GeoLocationSource getSource() {
        return source;
    }

    public void setSource(GeoLocationSource source) {
        this.source = source;
    }

    /**
     * This is marked transient, so it is worked out from source and has no column of its own.
     */
    @Transient
    public boolean isUserEntry() {
        return source == GeoLocationSource.USER;
    }

    /**
     * The device is loaded only when first read, not with the entry.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id")
    public Device getDevice() {
        return device;
    }

    protected void setDevice(Device device) {
        this.device = device;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "operator_id")
    public PssUserOrGroup getOperator() {
        return operator;
    }

    public void setOperator(PssUserOrGroup operator) {
        this.operator = operator;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    public Date getTimeStamp() {
        return timeStamp;
    }

    protected void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Lat, lng, speed and bearing become columns of geo_location_entry itself, not of a separate
     * table.
     */
    @Embedded
    public GeoFix getFix() {
        return fix;
    }

    protected void setFix(GeoFix fix) {
        this.fix = fix;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        // Device and operator are left out, so printing an entry does not touch the lazy
        // associations.
        return "GeoFixEntry[" + timeStamp + ", " + fix + ", " + source + "]";
    }
}
